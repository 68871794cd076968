package com.alvitec.app.ui.screens

/** One language row, ready to draw. */
data class LanguageUi(
    val code: String,
    val name: String,
    val flag: String?, // null when the language has no flag
    val chosen: Boolean,
)
