/*
 * Holds one passkey's key material, relying-party and user details as a flat record that
 * kotlinx.serialization can encode and decode.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input lacking a key still decodes; counter, discoverable and
 * creationDate are kept as unparsed strings.
 */
@Serializable
data class BwPasskey(
    var credentialId: String? = null,
    var keyType: String? = null,
    var keyAlgorithm: String? = null,
    var keyCurve: String? = null,
    var keyValue: String? = null,
    var rpId: String? = null,
    var userHandle: String? = null,
    var userName: String? = null,
    var counter: String? = null,
    var rpName: String? = null,
    var userDisplayName: String? = null,
    var discoverable: String? = null,
    var creationDate: String? = null,
)
