/*
 * Holds the editable password entry. apps feeds the chip row, and data class equality compares all
 * five properties.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineState

data class PasswordEditState(
    var title: String,
    var fields: ArrayList<Any>,
    var line: LineState? = null,
    var custom: List<CustomFieldUi> = emptyList(),
    var apps: ArrayList<AppChipUi> = ArrayList(),
)
