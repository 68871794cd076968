/*
 * Sealed, so an exhaustive when over a ProcessLine needs only the Note and Working branches.
 */
package com.alvitec.app.ui.screens

/**
 * One line in the process screen: either a static [Note] with an optional action,
 * or the live [Working] line, which may be stoppable.
 */
sealed interface ProcessLine {
    data class Note(var text: String, var action: String? = null) : ProcessLine
    data class Working(var text: String, var stoppable: Boolean = false) : ProcessLine
}
