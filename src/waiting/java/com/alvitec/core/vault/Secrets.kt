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
    var passkeys: List<String> = emptyList(),
    var recoveryCodes: List<String> = emptyList(),
    var notes: String? = null,
    var hidden: List<String> = emptyList(),
    var card: Card? = null,
    var identity: Identity? = null,
    var history: List<String> = emptyList(),
)
