/*
 * Reruns one ItemScreen call under Compose with the arguments it has captured. The caller must set
 * every lateinit field before the composer invokes it, because reading an unset one throws
 * UninitializedPropertyAccessException. All three classId branches make the same call.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LineState

class LivePasswordsLambda29(val classId: Int) : Function2<GapComposer, Int, Unit> {
    lateinit var wiring: Wiring
    lateinit var name: String
    var index: Int = 0
    lateinit var line: LineState
    lateinit var listState: LazyListState
    lateinit var selected: MutableState<String?>
    lateinit var menu: MutableState<String?>
    lateinit var onPick: Function1<Any?, Unit>
    lateinit var onOpen: Function1<Any?, Unit>
    /**
     * Holds the change bits of the captured call. invoke ORs in bit value 1 before passing them to
     * Updater.updateChangedFlags, so flags 6 becomes updateChangedFlags(7).
     */
    var flags: Int = 0

    override fun invoke(gapComposer: GapComposer, i: Int) {
        when (classId) {
            0 -> {
                ItemScreen(wiring, name, index, line, listState, selected, menu, onPick, onOpen, gapComposer, Updater.updateChangedFlags(flags or 1))
            }
            1 -> {
                ItemScreen(wiring, name, index, line, listState, selected, menu, onPick, onOpen, gapComposer, Updater.updateChangedFlags(flags or 1))
            }
            else -> {
                ItemScreen(wiring, name, index, line, listState, selected, menu, onPick, onOpen, gapComposer, Updater.updateChangedFlags(flags or 1))
            }
        }
    }
}
