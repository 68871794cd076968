/*
 * A zero-argument shell navigation callback. Branches 0 and 1 run identical back handling, while
 * the last branch moves the shell to Place.Organize. navigator, parts and wiring must all be
 * assigned before invoke.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.shell.Place

class RootLambda25(private val classId: Int) : Function0<Any?> {
    lateinit var navigator: Navigator

    lateinit var parts: ShellParts

    lateinit var wiring: Wiring

    public override fun invoke(): Any? {
        when(classId) {
            0 -> {
                // back() is only tried when the stack holds at least two entries
                if (navigator.state.stack.size < 2 || !navigator.back()) {
                    navigator.back()
                    wiring.browser.hide()
                    parts.sheet.open(false)
                }
                return Unit
            }
            1 -> {
                if (navigator.state.stack.size < 2 || !navigator.back()) {
                    navigator.back()
                    wiring.browser.hide()
                    parts.sheet.open(false)
                }
                return Unit
            }
            else -> {
                shellPlace(parts, navigator, wiring, Place.Organize)
                return Unit
            }
        }
    }
}
