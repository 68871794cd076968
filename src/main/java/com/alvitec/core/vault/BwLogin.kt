/*
 * Serializable login record whose fields, from URIs to passkey credentials, all default to null,
 * so missing keys still decode.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class BwLogin(
    var uris: List<BwUri>? = null,
    var username: String? = null,
    var password: String? = null,
    var totp: String? = null,
    var fido2Credentials: List<BwPasskey>? = null,
    var passwordRevisionDate: String? = null,
)
