/*
 * Serializable record of one form field, whose guess may be null while every other property is a
 * required string.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class FillField(
    val ref: String,
    val label: String,
    val type: String,
    val autocomplete: String,
    val name: String,
    val placeholder: String,
    val guess: String?,
)
