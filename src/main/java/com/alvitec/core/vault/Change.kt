/*
 * Serializable holder of an optional password, TOTP and Passkey, each null unless set.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class Change(
    var password: String? = null,
    var totp: String? = null,
    var passkey: Passkey? = null,
)
