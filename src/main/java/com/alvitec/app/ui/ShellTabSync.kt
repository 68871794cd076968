/*
 * Reconciles the navigator with the shown tab. With no tab chosen, it only checks a page screen on
 * top of the navigator and closes it if its tab no longer qualifies. With a tab chosen, it
 * navigates to that tab's page and then either uses up the reveal marker or closes both sheets.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen

// Keeps the navigator in step with the shown tab: a chosen tab is opened as a page screen.
internal fun syncShownTab(
    navigator: Navigator,
    wiring: Wiring,
    revealed: Array<String?>,
    parts: ShellParts,
    shellSheet: ShellSheetState,
    shown: MutableState<Tab?>,
    privateOn: MutableState<Boolean>,
) {
    val chosen = shown.value
    if (chosen == null) {
        // Any other top screen, or an empty stack, leaves navigation untouched.
        val top = navigator.top?.takeIf { it.screen == Screen.Page } ?: return
        val id = top.key
        val tab = id?.let { wiring.browser.tab(it) }
        // Close the page screen when its tab is gone, or is not private while private mode is on.
        if (tab == null || (privateOn.value && !tab.private)) {
            closedOnScreen(navigator, revealed, wiring, parts, Screen.Page, id.orEmpty())
        }
        return
    }
    navigator.go(At(Screen.Page, chosen.id))
    // A matching id in revealed[0] is used once: it is cleared and the sheets stay as they are.
    if (revealed[0] == chosen.id) {
        revealed[0] = null
    } else {
        parts.sheet.close()
        shellSheet.show(SheetStop.Closed)
    }
}
