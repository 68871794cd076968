/*
 * Re-calls Para_FNF3uiM with the stored text, modifier and colour. text and modifier must be
 * assigned before invoke, or reading the lateinit fields throws.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Restarts Para with its captured arguments.
class RowsKtLambda22 : Function2<GapComposer, Int, Unit> {
    lateinit var text: String

    lateinit var modifier: Modifier

    @JvmField
    var color: Long = 0L

    @JvmField
    var changed: Int = 0

    @JvmField
    var defaults: Int = 0

    /**
     * Only this.changed, with bit 0 set, is flagged; the incoming changed is not used, and
     * defaults passes through as-is.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        RowsKt.Para_FNF3uiM(text, modifier, color, composer, Updater.updateChangedFlags(this.changed or 1), defaults)
    }
}
