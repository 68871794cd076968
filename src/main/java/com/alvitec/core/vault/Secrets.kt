package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * Typed model of one account's secrets. Fields left at their defaults are
 * omitted when serialized.
 */
@Serializable
data class Secrets(
    var password: String? = null,
    var totp: String? = null,
    var passkeys: List<Passkey> = emptyList(),
    var recoveryCodes: List<String> = emptyList(),
    var notes: String? = null,
    var hidden: List<CustomField> = emptyList(),
    var card: Card? = null,
    var identity: Identity? = null,
    var history: List<OldPassword> = emptyList(),
)
