/*
 * One callback object serves five sheet hooks, chosen by kind: dragging, setting the form inset,
 * closing, turning a stop into a top, and recording the row's root position. Every kind but the
 * last dereferences state with !!, so those kinds need a non-null state.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class ShellSheetListener(
    private val kind: Int,
    private val state: ShellSheetState?,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                state!!.dragBy(value as Float)
                return unit
            }
            1 -> {
                val floatValue = value as Float
                // Negative insets are clamped to zero: -12f stores 0f, while 30f stores 30f.
                val inset = if (floatValue < 0.0f) 0.0f else floatValue
                state!!.formInset = inset
                return unit
            }
            2 -> {
                state!!.show(SheetStop.Closed)
                return unit
            }
            3 -> {
                val stop = value as SheetStop
                val top: Float
                // The Full stop sits lower by the form inset while the AlviTec layer is up, so
                // fullTop 80 and formInset 120 give 200; every other case takes state.rest(stop).
                if (stop == SheetStop.Full && state!!.layer == SheetLayer.AlviTec) {
                    top = state.fullTop + state.formInset
                } else {
                    top = state!!.rest(stop)
                }
                return top
            }
            else -> {
                val coordinates = value as LayoutCoordinates
                if (state != null) {
                    state.rowTop = coordinates.localToRoot(Offset.Zero).y
                }
                return unit
            }
        }
    }
}
