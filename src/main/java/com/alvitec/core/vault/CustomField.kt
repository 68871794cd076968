/*
 * Serializable mutable name and value pair whose hidden flag falls back to false when absent.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class CustomField(
    var name: String,
    var value: String,
    var hidden: Boolean = false,
)
