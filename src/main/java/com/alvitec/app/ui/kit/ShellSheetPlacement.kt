/*
 * Places every things and rest placeable at x 0 and one shared y, which is position rounded minus
 * edge: 640.4 and 40 give 600. Rest is placed after things, so it draws above them.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.layout.Placeable
import kotlin.math.roundToInt

internal class ShellSheetPlacement(
    private val position: Float,
    private val edge: Int,
    private val things: List<Placeable>,
    private val rest: List<Placeable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        val y = position.roundToInt() - edge
        for (p in things) scope.run { p.place(0, y) }
        for (p in rest) scope.run { p.place(0, y) }
    }
}
