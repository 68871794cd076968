/*
 * Holds the wiring, tab and text that LongPressMenu needs, so Compose can call this object again
 * with the composer it supplies. All three fields are lateinit and must be set before the first
 * invoke.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import com.alvitec.app.Wiring
import com.alvitec.core.browser.Tab
import kotlin.jvm.functions.Function2

/** Recomposes the long-press menu; every [classId] runs the same call. */
class LivePageLambda35(val classId: Int) : Function2<Any?, Any?, Any?> {
    lateinit var wiring: Wiring
    lateinit var tab: Tab
    lateinit var text: String
    override fun invoke(p0: Any?, p1: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = p0 as GapComposer
                // The Int argument is only cast and otherwise ignored. The flags passed on come
                // from updateChangedFlags applied to a fixed value, not from this argument.
                p1 as Int
                LongPressMenu(this.wiring, this.tab, this.text, composer, updateChangedFlags(0x00000001 or (0x00000001 shl 3)))
            }
            1 -> {
                val composer = p0 as GapComposer
                p1 as Int
                LongPressMenu(this.wiring, this.tab, this.text, composer, updateChangedFlags(0x00000001 or (0x00000001 shl 3)))
            }
            else -> {
                val composer = p0 as GapComposer
                p1 as Int
                LongPressMenu(this.wiring, this.tab, this.text, composer, updateChangedFlags(0x00000001 or (0x00000001 shl 3)))
            }
        }
        return Unit
    }
}
