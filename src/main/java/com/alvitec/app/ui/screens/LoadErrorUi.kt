package com.alvitec.app.ui.screens

/** How a failed load reads on the screen, already worded. */
data class LoadErrorUi(
    val text: String,
    val search: String?,
)
