/*
 * Lays out and wires the shell sheet inside the space ShellSheet measured. Every composition
 * pushes the screen height, the top inset and the fixed flag into the state (ShellSheetUpdate).
 * While a layer shows, a scrim darkens the page as the sheet's edge rises and closes the sheet
 * when tapped, and the sheet itself is one layout node holding the things layer and the AlviTec
 * layer, measured by ShellSheetMeasurePolicy. The node is offset to the sheet's edge, clipped to
 * SheetShape, drawn with its handle, and dragged, flung and nested-scrolled through the state.
 */
package com.alvitec.app.ui.kit

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * The sheet for the space of this scope: see [ShellSheet] for the parameters. [density] converts
 * the top inset and the 24dp pull-up threshold to pixels.
 */
@Composable
internal fun BoxWithConstraintsScope.ShellSheetBody(
    density: Density,
    state: ShellSheetState,
    fixed: Boolean,
    things: (@Composable () -> Unit)?,
    content: @Composable (inset: (Float) -> Unit) -> Unit,
    onPullUp: (() -> Unit)?,
) {
    // The largest height the constraints allow stands for the screen height, and the status bars'
    // top inset is the highest the sheet reaches.
    val screenH = constraints.maxHeight.toFloat()
    val fullTop = WindowInsets.statusBars.getTop(density).toFloat()
    SideEffect(ShellSheetUpdate(state, screenH, fullTop, fixed, things))
    // System back closes a showing sheet, unless it is fixed.
    BackHandler(state.showing && !fixed) { ShellSheetListener(2, state)(null) }
    val layer = state.layer
    // With no layer only the effect and the back handler are composed.
    if (layer == SheetLayer.None) return
    // The form inset eases toward its target with a critically damped spring, and to 0 while fixed.
    val form = animateFloatAsState(if (fixed) 0f else state.formInset, spring(1f, 700f), label = "form")
    val position = state.position
    // With both layers, morph is how far the sheet has risen from the Things stop toward the full
    // top, 0 to 1: a Things rest of 800, a full top of 100 and a position of 450 give 0.5.
    val morph = when (layer) {
        SheetLayer.Both -> {
            val thingsRest = state.rest(SheetStop.Things)
            if (thingsRest <= state.fullTop) 1f else ((thingsRest - position) / (thingsRest - state.fullTop)).coerceIn(0f, 1f)
        }
        SheetLayer.AlviTec -> 1f
        else -> 0f
    }
    // For example, a form inset of 40, a morph of 0.5 and a position of 450 give an edge of 470.
    val edge = form.value * morph + position
    if (!fixed) {
        // The scrim darkens as the edge rises through the lower third of the screen, up to 32%.
        val scrim = ((screenH - edge) / (screenH / 3f)).coerceIn(0f, 1f) * 0.32f
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind { ShellSheetEffects(0, scrim)(this) }
                .pointerInput(Unit, ShellSheetGestures(0, state)),
        )
    }
    val pullUp = with(density) { 24.dp.toPx() }
    val colors = MaterialTheme.colorScheme
    val handle = colors.onSurfaceVariant.copy(alpha = 0.4f)
    Layout(
        contents = listOf(
            { ShellSheetLayers(0, things, layer, morph)() },
            { ShellSheetLayerContent(layer, morph, onPullUp, pullUp, content, state)() },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .offset { ShellSheetEffects(4, edge)(this) as IntOffset }
            .clip(SheetShape)
            .background(colors.surfaceContainerLow)
            .drawWithContent { ShellSheetHandleDraw(fixed, handle)(this) }
            .nestedScroll(state.nested)
            .draggable(
                rememberDraggableState { ShellSheetListener(0, state)(it) },
                Orientation.Vertical,
                enabled = !fixed,
                onDragStopped = { velocity -> ShellSheetRelease(state)(velocity) },
            )
            .pointerInput(Unit, ShellSheetTapHandler),
        measurePolicy = ShellSheetMeasurePolicy(edge, fullTop, position, screenH, state),
    )
}
