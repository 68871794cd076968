/*
 * Serializable pairing of a required handle string with its display label.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class FillHandle(
    val handle: String,
    val label: String,
)
