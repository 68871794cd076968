/*
 * Emits one of two UIs, chosen by classId: id 0 shows a line row built from a LineState (its body
 * waits in SurfacesLambda39Line.kt), and any other id lays out a draggable sheet over a scrim
 * inside a BoxWithConstraints scope, as ShellSheet runs it. The caller
 * fills the fields before invoke runs, and each branch casts them to its own types, so the field
 * contents must match the id. Every callback handed to a child is cached in the composer's slot
 * table and rebuilt only when a value it captures reports a change, so child composables see
 * stable identities across recompositions. The sheet branch works out one vertical edge from the
 * state's position, an animated form inset and a morph factor, and that edge drives the scrim
 * alpha, the sheet offset and the measure policy.
 */
@file:OptIn(InternalComposeApi::class)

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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.MultiContentMeasurePolicyImpl
import androidx.compose.ui.layout.combineAsVirtualLayouts
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Body of two composable lambdas: a line row shown inside AnimatedVisibility (id 0)
// and the shell sheet laid out inside BoxWithConstraints (any other id).
class SurfacesLambda39(@JvmField val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Branch 0 reads this as a nullable LineState, and null emits nothing; the sheet branch reads
     * it as the Density used to convert 24 dp to pixels.
     */
    @JvmField var field0: Any? = null
    /**
     * Branch 0 reads this as layerReady; the sheet branch reads it as ruleClosed, which turns off
     * back handling, the scrim and dragging, and animates the form inset to zero.
     */
    @JvmField var field1: Boolean = false
    /**
     * Passed as the apply callback to Line in branch 0, and as sheetChrome to the sheet body
     * lambda otherwise.
     */
    @JvmField var field2: Function0<*>? = null
    /**
     * Holds sheetMode for branch 0 and the ShellSheetState for the sheet branch; the sheet branch
     * fails on its cast unless a ShellSheetState is stored here.
     */
    @JvmField var field4: Any? = null
    /**
     * Holds pageMinTop for branch 0 and the things slot otherwise, null when nothing shows above
     * the sheet.
     */
    @JvmField var field5: Function<*>? = null
    /**
     * Holds the MutableState captured by the line action in branch 0, or the sheet's content
     * composable handed to the sheet body lambda.
     */
    @JvmField var field6: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val id = classId
        val empty = Composer.Empty
        val unit = Unit
        when (id) {
            // Kind 0, a status line row, waits in SurfacesLambda39Line.kt: its line action stands in
            // no file and nothing creates it.
            0 -> return unit
            else -> {
                val density = field0 as Density
                val state = field4 as ShellSheetState
                val ruleClosed = field1
                // The things slot is null while there is nothing above the sheet to show.
                val content = field5 as (@Composable () -> Unit)?
                val sheetChrome = field2 as (() -> Unit)?
                val scopeThunk = handed<@Composable (inset: (Float) -> Unit) -> Unit>(field6!!)
                val scope = p1 as BoxWithConstraintsScope
                val composer = p2 as GapComposer
                var changedFlags = p3 as Int
                // When bits 1 and 2 are clear the caller gave no change information for the scope,
                // so it is compared here: 4 marks it changed and 2 marks it the same.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or (if (composer.changed(scope)) 4 else 2)
                }
                // The body runs if the scope changed or the flags force it; an unchanged scope
                // with skipping allowed jumps to the group end.
                if (composer.shouldExecute((changedFlags and 0x13) != 18, changedFlags and 1)) {
                    // The largest height the constraints allow stands for the screen height; the
                    // scrim fraction and the measure policy are both measured against it.
                    val screenH = scope.constraints.maxHeight.toFloat()
                    // The top inset of the status bars, in pixels, is the highest position the
                    // sheet can reach and is handed to both syncStops and the measure policy. It is
                    // read here, so a change of the insets recomposes this body.
                    val fullTop = composed(composer) { WindowInsets.statusBars }.getTop(density).toFloat()
                    // The sync lambda is cached on its five inputs but runs through SideEffect
                    // after every applied composition, pushing the current screen height, top
                    // inset, rule flag and content into the state.
                    val syncInvalid = composer.changed(state) or composer.changed(screenH) or
                        composer.changed(fullTop) or composer.changed(ruleClosed) or composer.changed(content)
                    var syncStops = composer.rememberedValue()
                    if (syncInvalid || syncStops === empty) {
                        syncStops = ShellSheetUpdate(state, screenH, fullTop, ruleClosed, content)
                        composer.updateRememberedValue(syncStops)
                    }
                    composed(composer) { SideEffect(syncStops as () -> Unit) }
                    // System back is handled only while the sheet is showing and the rule is open;
                    // popClose captures only the state, so it is keyed on state alone.
                    val backEnabled = state.showing && !ruleClosed
                    val stateChanged = composer.changed(state)
                    var popClose = composer.rememberedValue()
                    if (stateChanged || popClose === empty) {
                        // The close is listener kind 2, which shows the Closed stop.
                        popClose = { ShellSheetListener(2, state)(null) }
                        composer.updateRememberedValue(popClose)
                    }
                    composed(composer) { BackHandler(backEnabled, popClose as () -> Unit) }
                    val layer = state.layer
                    // With no layer active only the sync effect and back handler are composed,
                    // with no scrim and no sheet node.
                    if (layer != SheetLayer.None) {
                        composer.startReplaceGroup(415882101)
                        // The form inset eases toward its target with a critically damped spring
                        // (ratio 1, stiffness 700), and toward 0 whenever the rule is closed.
                        val form = composed(composer) {
                            animateFloatAsState(if (ruleClosed) 0f else state.formInset, spring(1f, 700f), label = "form")
                        }
                        val position = state.position
                        val morph: Float
                        // With both layers, morph is how far the position has moved from the
                        // Things rest stop toward fullTop, clamped to 0..1: a rest of 800, a
                        // fullTop of 100 and a position of 450 give 350/700 = 0.5. When the rest
                        // is at or above fullTop the division is skipped and morph is 1.
                        if (layer == SheetLayer.Both) {
                            val thingsRest = state.rest(SheetStop.Things)
                            if (!(thingsRest <= state.fullTop)) {
                                morph = ((thingsRest - state.position) / (thingsRest - state.fullTop)).coerceIn(0f, 1f)
                            } else {
                                morph = 1f
                            }
                        } else if (layer != SheetLayer.AlviTec) {
                            morph = 0f
                        } else {
                            morph = 1f
                        }
                        // Worked value: a form of 40, a morph of 0.5 and a position of 450 give an
                        // edge of 470. The same edge positions the scrim fade, the sheet offset
                        // and the measure policy.
                        val edge = form.value * morph + position
                        if (!ruleClosed) {
                            // The scrim exists only while the rule is open; the empty group in the
                            // other branch keeps the group layout fixed.
                            composer.startReplaceGroup(416703263)
                            // Scrim darkens as the sheet edge rises through the lower third of the screen.
                            val scrimAlpha = ((screenH - edge) / (screenH / 3f)).coerceIn(0f, 1f) * 0.32f
                            val fillMax = Modifier.fillMaxSize()
                            // The draw lambda is keyed on the alpha value. Example: screenH 1800
                            // and edge 1500 give 300/600 = 0.5, times 0.32 is 0.16. An edge at the
                            // bottom or lower gives 0, and an edge at 1200 or higher gives the
                            // full 0.32.
                            val alphaChanged = composer.changed(scrimAlpha)
                            var drawScrim = composer.rememberedValue()
                            if (alphaChanged || drawScrim === empty) {
                                val lambda: DrawScope.() -> Unit = { ShellSheetEffects(0, scrimAlpha)(this) }
                                drawScrim = lambda
                                composer.updateRememberedValue(drawScrim)
                            }
                            val scrimModifier = fillMax.drawBehind(drawScrim as DrawScope.() -> Unit)
                            val scrimStateChanged = composer.changed(state)
                            var scrimTaps = composer.rememberedValue()
                            if (scrimStateChanged || scrimTaps === empty) {
                                // The scrim tap handler captures the state and is rebuilt only
                                // when the state changes; the pointerInput key is Unit.
                                scrimTaps = ShellSheetGestures(0, state)
                                composer.updateRememberedValue(scrimTaps)
                            }
                            composed(composer) { Box(scrimModifier.pointerInput(unit, scrimTaps as PointerInputEventHandler)) }
                            composer.endReplaceGroup()
                        } else {
                            composer.startReplaceGroup(417090546)
                            composer.endReplaceGroup()
                        }
                        // The 24 dp spacing is converted once per composition and passed to the
                        // body lambda in pixels.
                        val spacingPx = with(density) { 24.dp.toPx() }
                        val colors = composed(composer) { MaterialTheme.colorScheme }
                        // Both colors come from the current MaterialTheme: the sheet uses
                        // surfaceContainerLow, and the outline uses a copy of onSurfaceVariant
                        // adjusted by 0.4.
                        val sheetColor = colors.surfaceContainerLow
                        val outlineColor = colors.onSurfaceVariant.copy(alpha = 0.4f)
                        // Both content lambdas are rebuilt on every composition, but
                        // composableLambda keeps one stable instance per key and swaps in the new
                        // block. The list order, layer content first and body second, is the order
                        // in which the measure policy receives them.
                        val layerContent = composableLambda(composer, 1708023233, true) { c: Composer, _: Int ->
                            composed(c) { ShellSheetLayers(0, content, layer, morph)() }
                        }
                        val bodyContent = composableLambda(composer, 476730690, true) { c: Composer, _: Int ->
                            composed(c) { ShellSheetLayerContent(layer, morph, sheetChrome, spacingPx, scopeThunk, state)() }
                        }
                        val contents = listOf<@Composable () -> Unit>(handed(layerContent), handed(bodyContent))
                        val fillWidth = Modifier.fillMaxWidth()
                        // The offset lambda is keyed on edge and runs during layout, so a moving
                        // edge changes the placement without rebuilding the modifier chain.
                        val edgeChanged = composer.changed(edge)
                        var sheetOffset = composer.rememberedValue()
                        if (edgeChanged || sheetOffset === empty) {
                            val lambda: Density.() -> IntOffset = { ShellSheetEffects(4, edge)(this) as IntOffset }
                            sheetOffset = lambda
                            composer.updateRememberedValue(sheetOffset)
                        }
                        // The offset is applied before the clip and background, so the sheet shape
                        // and fill move together with the edge.
                        val sheetModifier = fillWidth.offset(sheetOffset as Density.() -> IntOffset).clip(SheetShape)
                            .background(sheetColor, RectangleShape)
                        // The outline is drawn with the content and keyed on ruleClosed and the
                        // outline color, the only values it captures.
                        val outlineInvalid = composer.changed(ruleClosed) or composer.changed(outlineColor)
                        var drawOutline = composer.rememberedValue()
                        if (outlineInvalid || drawOutline === empty) {
                            drawOutline = ShellSheetHandleDraw(ruleClosed, outlineColor)
                            composer.updateRememberedValue(drawOutline)
                        }
                        // Connecting the state's nested-scroll handle lets scrollable children
                        // inside the sheet pass leftover scroll deltas to the sheet.
                        val scrollModifier = sheetModifier.drawWithContent(drawOutline as ContentDrawScope.() -> Unit)
                            .nestedScroll(state.nested)
                        val dragStateChanged = composer.changed(state)
                        var onDrag = composer.rememberedValue()
                        if (dragStateChanged || onDrag === empty) {
                            val lambda: (Float) -> Unit = { ShellSheetListener(0, state)(it) }
                            onDrag = lambda
                            composer.updateRememberedValue(onDrag)
                        }
                        val onDelta = onDrag as Function1<Float, Unit>
                        // The DraggableState is remembered once with no keys and reads onDelta
                        // through an updated State, so a new onDrag after a state change takes
                        // effect without rebuilding the draggable state, as rememberDraggableState
                        // does.
                        val draggableState = composed(composer) { rememberDraggableState(onDelta) }
                        val orientation = Orientation.Vertical
                        // Dragging is disabled while the rule is closed, matching the disabled
                        // back handler and scrim.
                        val dragEnabled = !ruleClosed
                        val stopStateChanged = composer.changed(state)
                        var onDragStopped = composer.rememberedValue()
                        if (stopStateChanged || onDragStopped === empty) {
                            // The drag-stop handler captures the state and is rebuilt only when
                            // the state changes.
                            val release: suspend CoroutineScope.(Float) -> Unit = { velocity -> ShellSheetRelease(state)(velocity) }
                            onDragStopped = release
                            composer.updateRememberedValue(onDragStopped)
                        }
                        val dragModifier = scrollModifier.draggable(
                            draggableState, orientation, dragEnabled,
                            onDragStopped = onDragStopped as suspend CoroutineScope.(Float) -> Unit,
                        )
                        var blockTaps = composer.rememberedValue()
                        // The handler is a shared singleton instance, so it is stored once and
                        // never rebuilt.
                        if (blockTaps === empty) {
                            blockTaps = ShellSheetTapHandler
                            composer.updateRememberedValue(blockTaps)
                        }
                        val sheetInputModifier = dragModifier.pointerInput(unit, blockTaps as PointerInputEventHandler)
                        // The policy is keyed on edge and position, so it gets a new identity
                        // whenever the sheet moves, which also rebuilds the wrapper below.
                        val measureInvalid = composer.changed(screenH) or composer.changed(fullTop) or
                            composer.changed(state) or composer.changed(edge) or composer.changed(position)
                        var measure = composer.rememberedValue()
                        if (measureInvalid || measure === empty) {
                            measure = ShellSheetMeasurePolicy(edge, fullTop, position, screenH, state)
                            composer.updateRememberedValue(measure)
                        }
                        val sheetMeasurePolicy = measure as MultiContentMeasurePolicy
                        // The two content lambdas are merged into one block that emits both
                        // children, and the multi-content policy measures them as separate lists
                        // in list order.
                        val combined = combineAsVirtualLayouts(contents)
                        val policyChanged = composer.changed(sheetMeasurePolicy)
                        var wrapped = composer.rememberedValue()
                        // The wrapper adapts the multi-content policy to a plain MeasurePolicy for
                        // the layout node and is replaced whenever the policy instance changes.
                        if (policyChanged || wrapped === empty) {
                            wrapped = MultiContentMeasurePolicyImpl(sheetMeasurePolicy)
                            composer.updateRememberedValue(wrapped)
                        }
                        val measurePolicy = wrapped as MeasurePolicy
                        // The key hash, composition locals and materialized modifier are collected
                        // before the node starts, then set on the node that is created on insert
                        // or reused on recomposition.
                        val keyHash = composer.compositeKeyHashCode.hashCode()
                        val locals = composer.currentCompositionLocalMap
                        val materialized = composer.materialize(sheetInputModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(LayoutNode.Constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(locals, ComposeUiNode.SetResolvedCompositionLocals)
                        Updater<ComposeUiNode>(composer).set(keyHash, ComposeUiNode.SetCompositeKeyHash)
                        Updater<ComposeUiNode>(composer).reconcile {}
                        Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                        // The children are composed inside the node, after its policy, locals and
                        // modifier are set, and endNode() closes the node group.
                        handed<(Composer, Int) -> Unit>(combined)(composer, 0)
                        composer.endNode()
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(415990377)
                        composer.endReplaceGroup()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
