package com.alvitec.app.ui.screens

/** One custom field: [name] label, its [value], and whether the value is [hidden]. */
data class CustomFieldUi(val id: String, val name: String, val value: String, val hidden: Boolean)
