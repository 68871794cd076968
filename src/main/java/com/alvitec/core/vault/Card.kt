/*
 * Serializable card fields held as strings that default to empty, so fields absent from input
 * decode as empty strings rather than null.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class Card(
    var holder: String = "",
    var brand: String = "",
    var number: String = "",
    var expMonth: String = "",
    var expYear: String = "",
    var code: String = "",
)
