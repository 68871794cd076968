/*
 * Reports the shell closed on the Page screen for the held tab's id, and both classId branches
 * make the same call. Every field is lateinit, so tab, navigator, wiring, parts and names must all
 * be set before invoke.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen

class RootLambda26(
    private val classId: Int,
) : Function0<Any?> {
    lateinit var tab: Tab

    lateinit var navigator: Navigator

    lateinit var wiring: Wiring

    lateinit var parts: ShellParts

    lateinit var names: Array<String?>

    public override fun invoke(): Any? {
        when(classId) {
            0 -> {
                closedOnScreen(navigator, names, wiring, parts, Screen.Page, tab.id)
                return Unit
            }
            else -> {
                closedOnScreen(navigator, names, wiring, parts, Screen.Page, tab.id)
                return Unit
            }
        }
    }
}
