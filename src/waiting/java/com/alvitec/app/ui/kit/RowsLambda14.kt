/*
 * Calls the SubHeader composable with the captured fields, ignoring p2 and passing
 * updateChangedFlags(1) as the changed flags; both classIds do exactly the same thing.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class RowsLambda14(val classId: Int) : (Any?, Any?) -> Any? {
    var title: String? = null
    var subtitle: String? = null
    var checked: Boolean? = null
    var onClick: (() -> Unit)? = null
    /**
     * Passed unchanged as SubHeader's last argument.
     */
    var defaults: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                RowsKt.SubHeader(title, subtitle, checked, onClick, p1 as GapComposer, Updater.updateChangedFlags(1), defaults)
                return Unit
            }
            else -> {
                RowsKt.SubHeader(title, subtitle, checked, onClick, p1 as GapComposer, Updater.updateChangedFlags(1), defaults)
                return Unit
            }
        }
    }
}
