/*
 * Gives a close-find callback bound to one tab and its find-word state, usable wherever a plain ()
 * -> Unit is taken.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.core.browser.Tab

/** Closes find on page: clears the tab's find query and the find word. */
internal class LivePageFindAction(private val tab: Tab, private val findWord: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        tab.find("")
        findWord.value = null
    }
}
