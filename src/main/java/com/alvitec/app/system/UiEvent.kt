/*
 * A closed set of events for the UI, most carrying the Tab they act on, so a `when` over UiEvent
 * must cover every case.
 */
package com.alvitec.app.system

import com.alvitec.core.browser.Tab

/** Events handed to the UI layer. */
sealed interface UiEvent {
    data class Share(val tab: Tab) : UiEvent

    data class Print(val tab: Tab) : UiEvent

    data class Find(val tab: Tab, val query: String) : UiEvent

    data class Zoom(val tab: Tab) : UiEvent

    data class CopyLink(val tab: Tab) : UiEvent

    data class Say(val text: String, val icon: String) : UiEvent

    /** Opens [place]. */
    data class Open(val place: Place) : UiEvent

    /** The places an app command opens: the history, or the downloads. */
    enum class Place { History, Downloads }

    data class Backup(val export: Boolean) : UiEvent

    /**
     * Back is a singleton with no payload.
     */
    data object Back : UiEvent
}
