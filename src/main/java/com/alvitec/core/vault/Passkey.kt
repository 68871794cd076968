package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * A stored passkey credential for a relying party.
 */
@Serializable
data class Passkey(
    var credentialId: String,
    /** The relying party id the credential belongs to. */
    var rpId: String,
    var userHandle: String,
    var userName: String,
    var userDisplayName: String = "",
    var privateKey: String,
    /** Creation time. */
    var created: Long = 0,
    /** Signature counter. */
    var counter: Long = 0,
)
