/*
 * One graphics callback picked by kind, each driven by amount: a black scrim with alpha amount, a
 * predictive-back counter-scale, two complementary alpha fades, a vertical pixel offset, and a
 * VideoRun copy with its done fraction set to amount. Kinds 2 and 3 pair up, so amount 0.25 gives alpha
 * 0.25 on one layer and 0.75 on the other.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.app.ui.kit

import androidx.compose.material3.PredictiveBackChildTransformOrigin
import androidx.compose.material3.calculateSheetPredictiveBackScaleX
import androidx.compose.material3.calculateSheetPredictiveBackScaleY
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.alvitec.app.video.VideoRun
import kotlin.math.roundToInt

internal class ShellSheetEffects(
    private val kind: Int,
    private val amount: Float,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val one = 1.0f
        val unit = Unit
        when (kind) {
            0 -> {
                val scope = value as DrawScope
                scope.drawRect(Color.Black.copy(alpha = amount))
                return unit
            }
            1 -> {
                val scope = value as GraphicsLayerScope
                val scaleX = scope.calculateSheetPredictiveBackScaleX(amount)
                val scaleY = scope.calculateSheetPredictiveBackScaleY(amount)
                // Dividing scaleX by scaleY means a child inside a sheet scaled by both ends up
                // scaled by scaleX on each axis, which keeps its aspect ratio; a zero scaleY falls
                // back to 1 so nothing is divided by zero.
                scope.scaleY = if (scaleY != 0.0f) scaleX / scaleY else one
                scope.transformOrigin = PredictiveBackChildTransformOrigin
                return unit
            }
            2 -> {
                val scope = value as GraphicsLayerScope
                scope.alpha = amount
                return unit
            }
            3 -> {
                val scope = value as GraphicsLayerScope
                scope.alpha = one - amount
                return unit
            }
            4 -> {
                val density = value as Density
                // Rounds amount to whole pixels on the y axis only, so 12.6f gives IntOffset(0,
                // 13).
                return IntOffset(0, amount.roundToInt())
            }
            5 -> {
                val run = value as VideoRun
                return run.copy(done = amount)
            }
            else -> return (value as VideoRun).copy(done = amount)
        }
    }
}
