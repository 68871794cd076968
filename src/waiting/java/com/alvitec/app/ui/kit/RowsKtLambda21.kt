/*
 * Re-calls ScreenHeader with the stored title, modifier, subtitle, leading and actions; all five
 * lateinit fields must be assigned before invoke.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Restarts ScreenHeader with its captured arguments.
class RowsKtLambda21 : Function2<GapComposer, Int, Unit> {
    lateinit var title: String

    lateinit var modifier: Modifier

    lateinit var subtitle: String

    lateinit var leading: Function2<GapComposer, Int, Unit>

    lateinit var actions: Function3<Any?, GapComposer, Int, Unit>

    @JvmField
    var changed: Int = 0

    @JvmField
    var defaults: Int = 0

    /**
     * The incoming changed is ignored. this.changed, with bit 0 set, goes through
     * updateChangedFlags, and defaults is passed unchanged as the last argument.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        RowsKt.ScreenHeader(title, modifier, subtitle, leading, actions, composer, Updater.updateChangedFlags(this.changed or 1), defaults)
    }
}
