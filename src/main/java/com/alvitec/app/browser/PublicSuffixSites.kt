/*
 * Uses OkHttp's URL parsing and public-suffix data. topPrivateDomain() is null for hosts with no
 * registrable domain, so those hosts stand as their own site.
 */
package com.alvitec.app.browser

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The grouped site for one http(s) URL: its registrable domain (so subdomains share a site), or its host when it has none — an IP or `localhost`. Null when the URL doesn't parse or is the internal PDF host. */
object PublicSuffixSites {
    @JvmStatic
    fun site(origin: String): String? {
        val url = origin.toHttpUrlOrNull() ?: return null
        val host = url.host
        if (host == "pdf.viewer.example") return null
        return url.topPrivateDomain() ?: host
    }
}
