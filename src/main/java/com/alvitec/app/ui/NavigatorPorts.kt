/*
 * The navigator's ports into the app: revealing a page entry shows its browser tab, and a page
 * entry is open while its tab is. It holds a mutable, nullable Wiring reference, empty until a
 * caller assigns it; while it is empty, nothing is revealed.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.NavPorts

class NavigatorPorts : NavPorts {
    var wiring: Wiring? = null

    /** Shows the tab whose id is [at]'s key, when the browser still has it. */
    override fun reveal(at: At) {
        val browser = wiring?.browser ?: return
        browser.tab(at.key ?: return)?.let(browser::show)
    }

    /** Whether the tab a page entry names is still open; true until a Wiring is assigned. */
    override fun open(at: At): Boolean {
        val browser = wiring?.browser ?: return true
        return at.key?.let(browser::tab) != null
    }
}
