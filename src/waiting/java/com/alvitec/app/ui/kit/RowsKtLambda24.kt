/*
 * Re-runs one of four composables chosen by classId, using a single captured value in first and an
 * int in bits. For id 1 it does not delegate: it renders one lazy-list item directly. It finds the
 * interval for bits and invokes that interval's stored content with the position inside the
 * interval.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.text.AndroidCursorHandle_androidKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

// Restart lambda shared by several composables; classId selects which one is re-invoked.
class RowsKtLambda24(@JvmField val classId: Int) : Function2<GapComposer, Int, Unit> {
    @JvmField
    var first: Any? = null

    @JvmField
    var bits: Int = 0

    override fun invoke(composer: GapComposer, changed: Int) {
        when (this.classId) {
            0 -> {
                RowsKt.LeadSlot(this.first as Function2<GapComposer, Int, Unit>, composer, Updater.updateChangedFlags(this.bits or 1))
            }
            1 -> {
                val provider = this.first as LazyListItemProviderImpl
                // This is the only branch that reads the incoming changed: its lowest bit and
                // whether its low two bits differ from 2. When shouldExecute declines,
                // skipToGroupEnd keeps the previous output.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val localIntervalContent = provider.intervalContent
                    val intervalIndex = this.bits
                    val interval = localIntervalContent.intervals.get(intervalIndex)
                    // For bits = 7 in an interval whose startIndex is 5, localIndex is 7 - 5 = 2.
                    val localIndex = intervalIndex - interval.startIndex
                    val item = interval.value.mGlyphChecker as ComposableLambdaImpl
                    // The item content gets 0 as its changed flags rather than anything derived
                    // from bits.
                    item.invoke(provider.itemScope, localIndex, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                AndroidCursorHandle_androidKt.DefaultCursorHandle(this.first as Modifier, composer, Updater.updateChangedFlags(1), this.bits)
            }
            else -> {
                Kit.ReviewLabel(this.first as String, composer, Updater.updateChangedFlags(this.bits or 1))
            }
        }
    }
}
