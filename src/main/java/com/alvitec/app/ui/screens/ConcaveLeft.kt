/*
 * Builds a shape with a semicircular right end and a round bite from the middle of its left edge
 * by subtracting a circle path from a rounded-rectangle path. The cut radius is converted with the
 * density field, which must be set before any outline is requested.
 */
package com.alvitec.app.ui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** Shape with a fully rounded right side and a circular notch of radius [cut] taken out of
 *  the middle of its left edge: the oval is subtracted from the rounded rect. */
class ConcaveLeft(var cut: Dp) : Shape {
    lateinit var density: Density
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Half the height makes the right corners meet in a full semicircle, so an 80px-tall shape
        // gets r = 40.
        val r = size.height / 2f
        val cutPx = with(this.density) { cut.toPx() }
        val rounded = Path().apply {
            addRoundRect(
                RoundRect(
                    0f, 0f, size.width, size.height,
                    topLeftCornerRadius = CornerRadius(0f),
                    topRightCornerRadius = CornerRadius(r),
                    bottomRightCornerRadius = CornerRadius(r),
                    bottomLeftCornerRadius = CornerRadius(0f),
                )
            )
        }
        val oval = Path().apply {
            // The circle is centred at mid-height on the left edge, so only its right half
            // overlaps the shape and the notch is a half-circle of radius cutPx.
            addOval(Rect(center = Offset(0f, r), radius = cutPx), Path.Direction.CounterClockwise)
        }
        val op = Path()
        if (op.op(rounded, oval, PathOperation.Difference)) return Outline.Generic(op)
        throw IllegalStateException(
            "Path.combine() failed.  This may be due an invalid path; in particular, check for NaN values."
        )
    }
}
