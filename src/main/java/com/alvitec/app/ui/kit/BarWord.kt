package com.alvitec.app.ui.kit

/**
 * Data class representing a word in a bar with an associated click action.
 *
 * This class encapsulates a word and the action to be performed when the word is clicked.
 *
 * @property label The text label of the word.
 * @property onClick A lambda function executed when the word is clicked.
 */
data class BarWord(
    var label: String,
    var onClick: () -> Unit,
)
