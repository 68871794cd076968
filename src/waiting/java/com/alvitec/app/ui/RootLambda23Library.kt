/*
 * Bodies of the foundation and material3 libraries that R8 merged into RootLambda23 (ids 1 and up):
 * text field selection handles, a slider track's stop dot, swipe-to-dismiss anchors and a
 * predictive back handler. They use members the libraries keep internal or private, so this file
 * stays out of the build; the libraries run their own copies.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.text.SelectionToolbarAndHandles
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.DraggableAnchorsConfig
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.`SliderKt$$ExternalSyntheticLambda9`
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.internal.PredictiveBackHandler
import androidx.compose.runtime.Updater
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.GapComposer

/** The library body for [classId], over RootLambda23's flag and payload. */
@Suppress("UNCHECKED_CAST")
internal fun rootLambda23Library(classId: Int, flag: Boolean, payload: Any?, p0: Any?, p1: Any?): Any? {
        when (classId) {
            1 -> {
                val manager = payload as TextFieldSelectionManager
                val composer = p0 as GapComposer
                SelectionToolbarAndHandles(manager, flag, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            2 -> {
                val colors = payload as SliderColors
                val drawScope = p0 as DrawScope
                val offset = p1 as Offset
                val color = colors.trackColor(flag, true)
                val indicatorSize = SliderDefaults.TrackStopIndicatorSize
                // The dot's radius is half the indicator size in pixels. For example, a 4 dp size
                // at density 2.5 gives 10 px, so the radius is 5 px.
                val capRadius = with(drawScope) { indicatorSize.toPx() } / 2f
                drawScope.drawCircle(color, capRadius, offset)
                return Unit
            }
            3 -> {
                val state = payload as SwipeToDismissBoxState
                val size = p0 as IntSize
                // The anchors builder is given the measured size and flag before DraggableAnchors
                // runs it, so the anchor positions depend on both.
                val anchorsLambda = `SliderKt$$ExternalSyntheticLambda9`(3)
                anchorsLambda.`f$1` = size
                anchorsLambda.`f$0` = flag
                val anchors = DraggableAnchors(
                    anchorsLambda as DraggableAnchorsConfig<SwipeToDismissBoxValue>.() -> Unit
                )
                val inner = state.anchoredDraggableState
                // The current value is kept only when the state had no anchors yet and the new
                // anchors contain it. For example, if anchors already exist with current
                // StartToEnd and target Settled, the result is Settled.
                val hadListBeforeUpdate = inner.anchors.size > 0
                var previousTarget = inner.currentValue
                val target = inner.targetValue
                // fall back to the target value, or Settled when the new anchors lack it
                if (hadListBeforeUpdate || !anchors.hasPositionFor(previousTarget)) {
                    previousTarget = if (anchors.hasPositionFor(target)) {
                        target
                    } else {
                        SwipeToDismissBoxValue.Settled
                    }
                }
                // This branch only computes the anchors and the value to settle on and returns
                // them as a pair; it writes nothing to the state.
                return anchors to previousTarget
            }
            else -> {
                val function = payload as Function2<Any?, Any?, Any?>
                val composer = p0 as GapComposer
                PredictiveBackHandler(flag, function, composer, Updater.updateChangedFlags(1))
                return Unit
            }
        }
        return null
}
