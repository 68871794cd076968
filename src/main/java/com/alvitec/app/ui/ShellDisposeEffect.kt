/*
 * Acts as the cleanup for many composition effects, chosen by the kind number given at
 * construction. Callers store two objects in the untyped fields wiring and nav before disposal,
 * and dispose casts them to the types its branch expects, so a mismatched pair throws
 * ClassCastException. Most branches remove a listener, observer, handler or animation from its
 * owner. A few clear shared state only when that state still holds this effect's object.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.alvitec.app.Wiring
import com.alvitec.core.navigation.Navigator

internal class ShellDisposeEffect(
    private val kind: Int,
) : DisposableEffectResult {
    var wiring: Any? = null
    var nav: Any? = null
    override fun dispose() {
        when (kind) {
            0 -> {
                val w = wiring as Wiring
                // Search is cleared unless the navigator's state reports passwords as "search".
                if (w.heard.search != null && (nav as Navigator).state.passwords != "search") w.heard.search = null
            }
            // Kinds 1 to 11 are library disposals, kept in ShellDisposeEffect.2.kt.
            12 -> (wiring as LifecycleOwner).lifecycle.removeObserver(nav as LifecycleObserver)
            // Cleared only while the search is still the very object held in nav, so a newer
            // search value survives.
            13 -> if ((wiring as Wiring).heard.search === nav) (wiring as Wiring).heard.search = null
            else -> (wiring as LifecycleRegistry).removeObserver(nav as LifecycleObserver)
        }
    }
}
