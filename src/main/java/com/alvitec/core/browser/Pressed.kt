/*
 * How a press on a page element ended: done with the pressed element's text, failed with a
 * reason, refused, or the element was missing.
 */
package com.alvitec.core.browser

/** The result of Tab.press. */
sealed interface Pressed {
    data class Done(val text: String) : Pressed
    data class Failed(val reason: String) : Pressed
    data object Refused : Pressed
    data object Missing : Pressed
}
