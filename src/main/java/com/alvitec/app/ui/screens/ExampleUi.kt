/*
 * Pairs example words with what they do and a click handler.
 */
package com.alvitec.app.ui.screens

data class ExampleUi(
    val words: String,
    val does: String,
    val onClick: () -> Unit,
)
