/*
 * Holds an SSH key pair and its fingerprint as nullable serializable strings.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class BwSshKey(
    var privateKey: String? = null,
    var publicKey: String? = null,
    var keyFingerprint: String? = null,
)
