package com.alvitec.app.ui.screens

/** One line of the shield's list. */
data class ShieldLine(
    val glyph: String,

    val title: String,

    val detail: String,

    val bad: Boolean,
)
