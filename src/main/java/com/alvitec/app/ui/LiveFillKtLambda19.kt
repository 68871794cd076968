/*
 * Bundles three actions over a Wiring and a state holder: registering a search handler (kind 0,
 * which waits in LiveFillKtLambda19Other.kt), toggling a folded id, and saving a theme brightness
 * (the Theme screen's switch, over the theme's state). The secondary constructor sets both fields
 * and always selects the fold toggle. The other variants need wiring and state assigned before
 * invoke.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alvitec.app.Wiring
import com.alvitec.core.system.Theme

class LiveFillKtLambda19(private val classId: Int) :
    Function1<Any?, Any?> {
    lateinit var wiring: Any
    lateinit var state: Any

    constructor(wiring: Wiring, state: MutableState<*>) : this(1) {
        this.wiring = wiring
        this.state = state
    }

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Kind 0, a search handler under a Nav that exists nowhere, waits in LiveFillKtLambda19Other.kt.
            1 -> {
                val id = p1 as String
                // For example, toggling b in {a} gives {a, b}, which is stored as "a\nb". Toggling
                // a in {a} leaves an empty set, which is stored as null.
                @Suppress("UNCHECKED_CAST") val folded = (state as MutableState<Set<String>>).value
                (state as MutableState<Set<String>>).value = if (id in folded) folded - id else folded + id
                (wiring as Wiring).settings.put("password_folds", (state as MutableState<Set<String>>).value.joinToString("\n").ifEmpty { null })
                return Unit
            }
            else -> {
                val variant = p1 as Brightness
                // The theme name comes from the current state through themeChoice, while the
                // brightness comes from p1.
                val chosen = themeChoice((state as State<Theme>).value).name
                val appearance = variant.name
                // This Theme is published to themeValue only after both names are saved to
                // settings.
                val value = Theme(chosen, appearance)
                (wiring as Wiring).settings.put("theme", chosen)
                (wiring as Wiring).settings.put("brightness", appearance)
                (wiring as Wiring).settings.themeValue.value = value
                return Unit
            }
        }
    }


}
