/*
 * Re-calls DataRow_zkWFBl8 with ten stored arguments in field order, followed by the composer,
 * this.changed with bit 0 set, and defaults. All seven lateinit fields must be assigned before
 * invoke, because reading an unset one throws UninitializedPropertyAccessException.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

// Restarts DataRow with its captured arguments.
class RowsKtLambda29 : Function2<GapComposer, Int, Unit> {
    lateinit var row: RowUi

    lateinit var onClick: Function0<Unit>

    @JvmField
    var color: Long = 0L

    /**
     * index and count default to 0 and are passed through without any check.
     */
    @JvmField
    var index: Int = 0

    @JvmField
    var count: Int = 0

    lateinit var content: Function3<Any?, GapComposer, Int, Unit>

    lateinit var onSecondaryClick: Function0<Unit>

    lateinit var label: String

    lateinit var items: List<Any?>

    lateinit var onItemClick: Function1<Any?, Unit>

    @JvmField
    var changed: Int = 0

    @JvmField
    var defaults: Int = 0

    override fun invoke(composer: GapComposer, changed: Int) {
        RowsKt.DataRow_zkWFBl8(row, onClick, color, index, count, content, onSecondaryClick, label, items, onItemClick, composer,
            Updater.updateChangedFlags(this.changed or 1), defaults)
    }
}
