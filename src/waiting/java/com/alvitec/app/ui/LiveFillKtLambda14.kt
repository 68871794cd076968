/*
 * Holds three unrelated actions, chosen by which constructor ran. The generator constructor
 * selects branch 0, the empty constructor selects branch 1, and the browser constructor selects
 * branch 2. The untyped first to seventh fields carry each branch's inputs, and the browser
 * constructor stores its arguments in the slots its branch reads, not in parameter order. Branch 2
 * handles a back press through a fixed chain of fallbacks.
 */
package com.alvitec.app.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.alvitec.app.MainActivity
import com.alvitec.app.Wiring
import com.alvitec.app.browser.Prompts
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import com.alvitec.core.system.Qa

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class LiveFillKtLambda14 :
    Function0<Unit> {
    private val classId: Int
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null
    var fifth: Any? = null
    var sixth: Any? = null
    var seventh: Any? = null

    constructor(browse: MutableState<*>, tab: Tab, fs: Shield.Failed?, wiring: Wiring, agent: () -> Unit,
            minimize: () -> Unit, activity: Activity?) {
        classId = 2
        second = browse
        fifth = tab
        first = fs
        fourth = wiring
        third = agent
        seventh = minimize
        sixth = activity
    }

    constructor() {
        // Branch 1 reads all seven fields, so they must be assigned before invoke.
        classId = 1
    }

    constructor(generator: GeneratorState, currentFill: MutableState<*>, focus: MutableState<*>, wiring: Wiring,
            tab: Tab, scope: CoroutineScope, exponent: MutableState<*>) {
        classId = 0
        first = generator
        second = currentFill
        third = focus
        fourth = wiring
        fifth = tab
        sixth = scope
        seventh = exponent
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                val generator = first as GeneratorState
                val currentFill = second as MutableState<Any?>
                val focus = third as MutableState<Any?>
                val wiring = fourth as Wiring
                val tab = fifth as Tab
                val scope = sixth as CoroutineScope
                val exponent = seventh as MutableState<Any?>
                // The password is read before any state changes, and it is what the callback later
                // passes to wiring.writer.change.
                val exception = generator.password
                currentFill.value = null
                // focus is passed both as the state itself and as its value at this moment.
                rememberPageVaultFill(scope, focus, wiring, exponent, focus.value as FieldFocus?) {
                    wiring.writer.change(tab, focus, exception)
                }
            }
            1 -> {
                val p = first as Prompts
                val s = second as String
                val request = third as MainActivity
                val allow = fourth as (Any?) -> Unit
                val shared = fifth as Ref.BooleanRef
                val sampled = sixth as Ref.ObjectRef<*>
                val entries = seventh as List<*>
                // s is added to allowed, and android runs, only when permissionClose returns true.
                if (Prompts.permissionClose(shared, p, sampled)) { p.allowed.add(s); p.android(request, entries, allow) }
            }
            else -> {
        val fs = first as Shield.Failed?
        val browse = second as MutableState<Any?>
        val agent = third as () -> Unit
        val wiring = fourth as Wiring
        val tab = fifth as Tab
        val activity = sixth as Activity?
        val minimize = seventh as () -> Unit
        val timeline = Qa.timeline
        // An empty JSON object is recorded, so the event carries no details.
        if (timeline.on) timeline.record("back", JsonObject(emptyMap()), false)
        val handled = browse.value != null
        // A non-null browse value consumes the press: find is reset with an empty query, browse is
        // cleared, and nothing else runs.
        if (handled) { tab.find(""); browse.value = null }
        if (!handled) {
            val offscreen = fs != null
            if (offscreen) livePageLeave(tab, wiring, agent)
            // The short-circuit order matters. backToOpener is tried only when step(-1) returns
            // false, and the tab is left only when both return false.
            if (!offscreen && !tab.env.live(tab).step(-1) && !wiring.browser.backToOpener(tab)) {
                val fromApp = tab.fromApp
                // A tab opened from another app closes and sends the task back to that app.
                if (fromApp) {
                    wiring.browser.close(tab)
                    minimize(); activity?.moveTaskToBack(true)
                }
                if (!fromApp) agent()
            }
        }
    }
    }
    }
}
