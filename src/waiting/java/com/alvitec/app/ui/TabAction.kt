/*
 * Runs a tab action by kind on the tab set before invoke: 0 closes it, 1 starts its video with
 * sound, and any other number sends a print event.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.app.system.UiEvent
import com.alvitec.core.browser.Tab

/** One page's close, video start, or print; the tab is set before each use. */
private class TabAction(private val wired: Wiring, private val kind: Int) : () -> Unit {
    lateinit var tab: Tab

    override fun invoke() {
        when (kind) {
            0 -> wired.browser.close(tab)
            1 -> wired.videos.start(tab, silent = false)
            else -> wired.appCommands.sent.tryEmit(UiEvent.Print(tab))
        }
    }
}
