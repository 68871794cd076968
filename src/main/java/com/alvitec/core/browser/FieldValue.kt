package com.alvitec.core.browser

import kotlinx.serialization.Serializable

/** One form field's id and value. */
@Serializable
data class FieldValue(var id: Int, var value: String)
