/*
 * Three no-argument back and close actions that share a navigator and shell parts; both are
 * lateinit and must be assigned before invoke, or reading them throws. When the navigator has
 * nothing to go back to, each action falls back to opening the sheet with false.
 */
package com.alvitec.app.ui

import com.alvitec.core.navigation.Navigator
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.JsonObject

class RootLambda16(val classId: Int) : Function0<Any?> {
    lateinit var navigator: Navigator
    lateinit var parts: ShellParts
    override fun invoke(): Any? {
        return when(classId) {
            0 -> {

                    val timeline = Qa.timeline
                    // The back event is recorded before navigating, so it is logged even when back
                    // fails.
                    if (timeline.on) timeline.record("back", JsonObject(LinkedHashMap()), false)

                    if (!navigator.back()) parts.sheet.open(false)
                    Unit}
            1 -> {

                // Acts only when there is no top entry and no passwords state.
                if (navigator.top == null && navigator.state.passwords == null) parts.sheet.open(false)
                Unit
            }
            else -> {

                if (!navigator.back()) parts.sheet.open(false)
                Unit
            }
        }
    }
}
