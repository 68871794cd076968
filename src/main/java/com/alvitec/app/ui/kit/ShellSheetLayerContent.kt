/*
 * Holds what the AlviTec layer needs and composes it only while that layer is showing, wrapping
 * the content in a box that fades by alpha and watches for an upward pull.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

internal class ShellSheetLayerContent(
    private val layer: SheetLayer,
    private val alpha: Float,
    private val onPullUp: (() -> Unit)?,
    private val pullUp: Float,
    private val content: @Composable (inset: (Float) -> Unit) -> Unit,
    private val state: ShellSheetState,
) {
    /**
     * The AlviTec content layer, shown while the AlviTec layer is up; its callback sets the
     * sheet's form inset.
     */
    @Composable
    operator fun invoke() {
        if (layer != SheetLayer.AlviTec && layer != SheetLayer.Both) return
        val modifier = Modifier.graphicsLayer { ShellSheetEffects(2, alpha)(this) }
        val pointerModifier = modifier.pointerInput(Unit, ShellSheetPullUpHandler(pullUp, onPullUp))
        Box(
            pointerModifier,
            Alignment.TopStart,
        ) {
            // Insets from the content go through listener kind 1, which clamps negatives to zero
            // before storing formInset, the value added to the Full stop's top.
            content { inset -> ShellSheetListener(1, state)(inset) }
        }
    }
}
