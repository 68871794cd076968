/*
 * Holds the single thing on display as one of four cases, so a `when` over `Shown` covers working,
 * waiting, failure and answer.
 */
package com.alvitec.core.request

/**
 * What's currently shown.
 */
sealed interface Shown {
    data class Working(var doing: String) : Shown
    data class Waiting(var line: String, var button: String) : Shown
    data class Failed(var what: String) : Shown
    /**
     * Unlike the other cases, its fields are read-only, and `value` and `source` default to null.
     */
    data class Answer(
        val text: String,
        /** Optional raw value stored alongside [text]; `null` when absent. */
        val value: String? = null,
        val source: Source? = null,
    ) : Shown
}
