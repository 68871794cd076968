package com.alvitec.core.browser

import kotlinx.serialization.Serializable

/** One form control. */
@Serializable
data class Field(
    val id: Int,
    val tag: String,
    val type: String = "",
    val autocomplete: String = "",
    val name: String = "",
    val htmlId: String = "",
    val label: String = "",
    val placeholder: String = "",
    val form: Int = -1,
    var filled: Boolean = false,
    val editable: Boolean = true,
    val maxLength: Int? = null
)
