/*
 * The app asking the credential provider: its package, the web origin it speaks for (a privileged
 * browser, or an app whose origin the system vouches for) and the hash of its signing key.
 */
package com.alvitec.app.vault.provider

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Who asks for a credential; [origin] is null for a plain app. */
class Caller(val packageName: String, val origin: String?, val keyHash: String?) {
    /**
     * The vault site the request is for: the origin's registrable domain, such as "example.com"
     * for "https://login.example.com", else the app as "androidapp://" and its package.
     */
    val site: String
        get() = origin?.toHttpUrlOrNull()?.let { it.topPrivateDomain() ?: it.host }
            ?: "androidapp://$packageName"
}
