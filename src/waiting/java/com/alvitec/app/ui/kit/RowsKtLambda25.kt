/*
 * Re-calls LeadIcon_aM_cp0Q with the stored icon, tint and size. It ignores the incoming changed
 * and instead uses this.changed with bit 0 set, plus the stored defaults.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

// Restarts LeadIcon with its captured arguments.
class RowsKtLambda25 : Function2<GapComposer, Int, Unit> {
    lateinit var icon: String

    @JvmField
    var tint: Long = 0L

    @JvmField
    var size: Float = 0f

    @JvmField
    var changed: Int = 0

    @JvmField
    var defaults: Int = 0

    override fun invoke(composer: GapComposer, changed: Int) {
        RowsKt.LeadIcon_aM_cp0Q(icon, tint, size, composer, Updater.updateChangedFlags(this.changed or 1), defaults)
    }
}
