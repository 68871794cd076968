/*
 * Measures the sheet's two slots against the room below fullTop, records the height of the things
 * slot in the state, and returns a layout that places both slots through ShellSheetPlacement.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

internal class ShellSheetMeasurePolicy(
    private val edge: Float,
    private val fullTop: Float,
    private val position: Float,
    private val screenH: Float,
    private val state: ShellSheetState,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(measurables: List<List<Measurable>>, constraints: Constraints): MeasureResult {
        // The room is screen height minus fullTop, floored at zero, so screenH 2000 and fullTop
        // 300 give 1700.
        var maxHeight = (screenH - fullTop).roundToInt()
        if (maxHeight < 0) maxHeight = 0
        val things: List<Placeable> = measurables[0].map {
            // Things may take any size up to the full width and the room; rest is forced to
            // exactly both.
            it.measure(Constraints(0, constraints.maxWidth, 0, maxHeight))
        }
        val rest: List<Placeable> = measurables[1].map {
            val maxWidth = constraints.maxWidth
            require(maxWidth >= 0 && maxHeight >= 0) { "width and height must be >= 0" }
            it.measure(Constraints(maxWidth, maxWidth, maxHeight, maxHeight))
        }
        val first = things.firstOrNull()
        if (first != null) {
            // Written only on change, so a steady height doesn't write the state on every pass;
            // with no things placeable the old value is kept.
            if (first.height.toFloat() != state.thingsH) state.thingsH = first.height.toFloat()
        }
        val edgePx = edge.roundToInt()
        val maxWidth = constraints.maxWidth
        // The layout is the screen height less the rounded edge, never negative, and the same
        // rounded edge is subtracted again at placement.
        val height = screenH.roundToInt() - edgePx
        val layoutHeight = if (height >= 0) height else 0
        return layout(maxWidth, layoutHeight, emptyMap(), ShellSheetPlacement(position, edgePx, things, rest))
    }
}
