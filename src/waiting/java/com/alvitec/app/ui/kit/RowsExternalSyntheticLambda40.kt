/*
 * Forwards a composer call to RowsKt.EndValue_iJQMabo with the captured f$0, f$1 and f$3. f$0 must
 * be set before invoke, and p2 is only cast.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class RowsExternalSyntheticLambda40 : (Any?, Any?) -> Unit {
    lateinit var `f$0`: String

    @JvmField
    var `f$1`: Long = 0L

    @JvmField
    var `f$3`: Int = 0

    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as GapComposer
        p2 as Int
        RowsKt.EndValue_iJQMabo(`f$0`, `f$1`, composer, Updater.updateChangedFlags(1), `f$3`)
    }
}
