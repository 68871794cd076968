/*
 * A two-argument callback that, by classId, either composes one of the app's top-level screens
 * with the shared wiring or records a per-app choice. The composing branches read only p0, as the
 * composer, while branch 4 takes a row state and a choice. The secondary constructor stores
 * wiring; with the primary constructor, wiring must be assigned before invoke.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composer
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.lowered
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.core.browser.AppChoice
import com.alvitec.core.browser.AppChoices
import java.util.Collections

class RootLambda3(
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {
    lateinit var wiring: Wiring

    // always dispatches to the Shell branch
    constructor(wiring: Wiring, unusedId: Int) : this(6) {
        this.wiring = wiring
    }

    public override fun invoke(p0: Any?, p1: Any?): Any? {
        when(classId) {
            0 -> {
                val composer = p0 as Composer
                lowered(composer, 9) { Root(wiring) }
                return Unit
            }
            1 -> {
                val composer = p0 as Composer
                lowered(composer, 57) { LiveUsage(wiring) }
                return Unit
            }
            2 -> {
                val composer = p0 as Composer
                lowered(composer, 57) { LiveDeveloper(wiring) }
                return Unit
            }
            3 -> {
                val composer = p0 as Composer
                lowered(composer, 57) { LiveTheme(wiring) }
                return Unit
            }
            4 -> {
                val row = p0 as AppRowState
                val choice = p1 as AppChoice
                val choices: AppChoices = wiring.apps.choices
                val pkg = row.pkg
                // Reads the current choices map from the choices' state flow.
                val value = choices.state.value
                // An empty map is replaced by a single-entry map. Otherwise an insertion-ordered
                // copy gets the row's package added or overwritten: for example, {a=X} with pkg b
                // and choice Y gives {a=X, b=Y}, while pkg a gives {a=Y}.
                val map: Map<String, AppChoice> = if (value.isEmpty()) {
                    Collections.singletonMap(pkg, choice)
                } else {
                    val copy = LinkedHashMap(value)
                    copy[pkg] = choice
                    copy
                }
                // The whole new map is passed to write, and the map read from the flow is left
                // unmodified.
                choices.write(map)
                return Unit
            }
            5 -> {
                val composer = p0 as Composer
                lowered(composer, 57) { LiveApps(wiring) }
                return Unit
            }
            else -> {
                val composer = p0 as Composer
                lowered(composer, 9) { Shell(wiring) }
                return Unit
            }
        }
    }
}
