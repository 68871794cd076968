/*
 * Pairs a question string with a Shown value in a mutable data class.
 */
package com.alvitec.core.request

data class AnswerSheet(
    var question: String,
    var shown: Shown
)
