/*
 * Draws the sheet's content and then, unless hidden, a centred pill-shaped handle on top of it.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

internal class ShellSheetHandleDraw(
    private val hideHandle: Boolean,
    private val color: Color,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // Content is drawn first so the handle paints over it; hiding the handle still draws the
        // content.
        scope.drawContent()
        if (hideHandle) return
        val width = with(scope) {
            32.dp.toPx()
        }
        // Centres the handle horizontally: a 360 px wide sheet at density 1 puts the 32 px handle
        // at left 164.
        val left = (scope.size.width - width) / 2.0f
        val top = with(scope) {
            8.dp.toPx()
        }
        val topLeft = Offset(left, top)
        val height = with(scope) {
            4.dp.toPx()
        }
        val radius = with(scope) {
            2.dp.toPx()
        }
        scope.drawRoundRect(
            color = color,
            topLeft = topLeft,
            size = Size(width, height),
            cornerRadius = CornerRadius(radius),
        )
    }
}
