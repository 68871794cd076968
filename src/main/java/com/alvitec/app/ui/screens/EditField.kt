/*
 * Describes one editable form field: its id, icon, label, value and input options.
 */
package com.alvitec.app.ui.screens

data class EditField(
    val id: String,
    val icon: String,
    val label: String,
    val value: String,
    val secret: Boolean = false,
    val action: String? = null,
    val lines: Int = 1,
    val digits: Boolean = false,
)
