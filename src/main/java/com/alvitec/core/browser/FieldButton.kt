package com.alvitec.core.browser

import kotlinx.serialization.Serializable

/** A form button. */
@Serializable
data class FieldButton(
    val id: Int,
    val role: String,
    val name: String,
    val form: Int = -1,
    val submit: Boolean = false
)
