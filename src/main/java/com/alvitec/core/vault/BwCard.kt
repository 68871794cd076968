package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** A Bitwarden card item. */
@Serializable
data class BwCard(
    var cardholderName: String? = null,
    var brand: String? = null,
    var number: String? = null,
    var expMonth: String? = null,
    var expYear: String? = null,
    var code: String? = null
)
