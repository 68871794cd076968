/*
 * Emits one of two UIs, chosen by classId: id 0 shows a line row built from a LineState, and any
 * other id lays out a draggable sheet over a scrim inside a BoxWithConstraints scope. The caller
 * fills the fields before invoke runs, and each branch casts them to its own types, so the field
 * contents must match the id. Every callback handed to a child is cached in the composer's slot
 * table and rebuilt only when a value it captures reports a change, so child composables see
 * stable identities across recompositions. The sheet branch works out one vertical edge from the
 * state's position, an animated form inset and a morph factor, and that edge drives the scrim
 * alpha, the sheet offset and the measure policy.
 */
package com.alvitec.app.ui.kit

import androidx.compose.animation.core.AnimateAsStateKt
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.DefaultDraggableState
import androidx.compose.foundation.gestures.DraggableKt
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.`Arrangement$Center$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.material3.`MaterialTheme$Values`
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.`SliderState$dragScope$1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.BrushKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.nestedscroll.NestedScrollNodeKt
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.MultiContentMeasurePolicyImpl
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.tracing.Trace
import com.alvitec.app.ui.`LiveFillKt$$ExternalSyntheticLambda22`
import com.alvitec.app.ui.`LivePageKt$$ExternalSyntheticLambda21`
import java.lang.invoke.VarHandle
import kotlin.TuplesKt
import kotlin.enums.EnumEntriesKt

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
     * Holds pageMinTop for branch 0 and the sheet content function otherwise; the sheet branch
     * casts it as non-null.
     */
    @JvmField var field5: Function<*>? = null
    /**
     * Holds the MutableState captured by the line action in branch 0, or the ComposableLambdaImpl
     * handed to the sheet body lambda.
     */
    @JvmField var field6: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val id = classId
        val empty = Composer.Empty
        val unit = Unit
        when (id) {
            0 -> {
                val live = field0 as LineState?
                val layerReady = field1
                val apply = field2
                val sheetMode = field4 as Function0<*>?
                val pageMinTop = field5 as Function0<*>?
                val bounceOnLand = field6 as MutableState<*>?
                val composer = p2 as GapComposer
                val changedFlags = p3 as Int
                // The body runs when the flags say it must or the composer cannot skip; otherwise
                // skipToGroupEnd keeps the output from the last composition.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    // Separate replace-group keys for the null and non-null cases keep the two
                    // slot-table shapes apart when live switches between them.
                    if (live != null) {
                        composer.startReplaceGroup(-2038957702)
                        if (!layerReady) throw NullPointerException()
                        if (!layerReady) throw NullPointerException()
                        // The cached action is rebuilt when live, layerReady or pageMinTop
                        // changes; bounceOnLand is captured but not compared, so the cached lambda
                        // keeps the state object it was built with until one of the compared
                        // values changes.
                        val invalid = composer.changed(live) or composer.changed(layerReady) or
                            composer.changed(pageMinTop) or composer.changed(null)
                        // On first composition rememberedValue returns Composer.Empty, which is
                        // why each cache below also checks identity against empty.
                        var onLineAction = composer.rememberedValue()
                        if (invalid || onLineAction === empty) {
                            val lambda = `SurfacesKt$$ExternalSyntheticLambda6`(0)
                            onLineAction = lambda
                            lambda.`f$0` = live
                            lambda.`f$1` = layerReady
                            lambda.`f$2` = pageMinTop
                            lambda.`f$4` = bounceOnLand
                            // The fence orders the field writes before the lambda is stored in the
                            // slot table, so code that reads it later sees its captured values
                            // filled in.
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(onLineAction)
                        }
                        // Line gets the raw apply and sheetMode callbacks but the cached
                        // onLineAction, so only the action keeps one identity across
                        // recompositions.
                        Line(
                            live, null, apply as Function0<Unit>?, sheetMode as Function0<Unit>?,
                            onLineAction as Function0<Unit>, composer, 0,
                        )
                        composer.end(false)
                    } else {
                        // Opening and closing an empty group keeps the group structure balanced
                        // when there is no line to show.
                        composer.startReplaceGroup(1217105136)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            else -> {
                val density = field0 as Density
                val state = field4 as ShellSheetState
                val ruleClosed = field1
                val content = field5 as Function2<*, *, *>
                val sheetChrome = field2
                val scopeThunk = field6 as ComposableLambdaImpl
                val scope = p1 as BoxWithConstraintsScopeImpl
                val composer = p2 as GapComposer
                var changedFlags = p3 as Int
                // When bits 1 and 2 are clear the caller gave no change information for the scope,
                // so it is compared here: 4 marks it changed and 2 marks it the same.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or (if (composer.changed(scope)) 4 else 2)
                }
                // The body runs if the scope changed or the flags force it; an unchanged scope
                // with skipping allowed jumps to the group end.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x13) != 18)) {
                    // The largest height the constraints allow stands for the screen height; the
                    // scrim fraction and the measure policy are both measured against it.
                    val screenH = Constraints.getMaxHeight_impl(scope.constraints).toFloat()
                    val viewMap = WindowInsetsHolder.viewMap
                    // The top inset of the status bars, in pixels, is the highest position the
                    // sheet can reach and is handed to both syncStops and the measure policy.
                    val fullTop = `Arrangement$Center$1`.current(composer).statusBars
                        .`getInsets$foundation_layout`().top.toFloat()
                    // The sync lambda is cached on its five inputs but runs through SideEffect
                    // after every applied composition, pushing the current screen height, top
                    // inset, rule flag and content into the state.
                    val syncInvalid = composer.changed(state) or composer.changed(screenH) or
                        composer.changed(fullTop) or composer.changed(ruleClosed) or composer.changed(content)
                    var syncStops = composer.rememberedValue()
                    if (syncInvalid || syncStops === empty) {
                        val lambda = `ShellSheetKt$$ExternalSyntheticLambda3`()
                        syncStops = lambda
                        lambda.`f$0` = state
                        lambda.`f$1` = screenH
                        lambda.`f$2` = fullTop
                        lambda.`f$3` = ruleClosed
                        lambda.`f$4` = content
                        VarHandle.storeStoreFence()
                        composer.updateRememberedValue(syncStops)
                    }
                    Updater.SideEffect(syncStops as Function0<Unit>, composer)
                    // System back is handled only while the sheet is showing and the rule is open;
                    // popClose captures only the state, so it is keyed on state alone.
                    val backEnabled = state.showing && !ruleClosed
                    val stateChanged = composer.changed(state)
                    var popClose = composer.rememberedValue()
                    if (stateChanged || popClose === empty) {
                        val lambda = `LivePageKt$$ExternalSyntheticLambda21`(5)
                        popClose = lambda
                        lambda.`f$0` = state
                        VarHandle.storeStoreFence()
                        composer.updateRememberedValue(popClose)
                    }
                    TuplesKt.BackHandler(backEnabled, popClose as Function0<Unit>, composer, 0, 0)
                    val layer = state.layer
                    // With no layer active only the sync effect and back handler are composed,
                    // with no scrim and no sheet node.
                    if (layer != SheetLayer.None) {
                        // The form inset eases toward its target with a critically damped spring
                        // (ratio 1, stiffness 700), and toward 0 whenever the rule is closed.
                        val form = AnimateAsStateKt.animateFloatAsState(
                            if (ruleClosed) 0f else state.formInset,
                            ArcSplineKt.`spring$default`(1f, 700f, null, 4), "form", composer, 3120, 20,
                        )
                        val position = state.position
                        val morph: Float
                        // With both layers, morph is how far the position has moved from the
                        // Things rest stop toward fullTop, clamped to 0..1: a rest of 800, a
                        // fullTop of 100 and a position of 450 give 350/700 = 0.5. When the rest
                        // is at or above fullTop the division is skipped and morph is 1.
                        if (layer == SheetLayer.Both) {
                            val thingsRest = state.rest(SheetStop.Things)
                            if (!(thingsRest <= state.fullTop)) {
                                morph = Trace.coerceIn(
                                    (thingsRest - state.position) / (thingsRest - state.fullTop), 0f, 1f,
                                )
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
                        val edge = (form.value as Number).toFloat() * morph + position
                        if (!ruleClosed) {
                            // The scrim exists only while the rule is open; the empty group in the
                            // other branch keeps the group layout fixed.
                            composer.startReplaceGroup(416703263)
                            // Scrim darkens as the sheet edge rises through the lower third of the screen.
                            val scrimAlpha = Trace.coerceIn((screenH - edge) / (screenH / 3f), 0f, 1f) * 0.32f
                            val fillMax = SizeKt.FillWholeMaxSize
                            // The draw lambda is keyed on the alpha value. Example: screenH 1800
                            // and edge 1500 give 300/600 = 0.5, times 0.32 is 0.16. An edge at the
                            // bottom or lower gives 0, and an edge at 1200 or higher gives the
                            // full 0.32.
                            val alphaChanged = composer.changed(scrimAlpha)
                            var drawScrim = composer.rememberedValue()
                            if (alphaChanged || drawScrim === empty) {
                                val lambda = `ShellSheetKt$$ExternalSyntheticLambda5`(0)
                                drawScrim = lambda
                                lambda.`f$0` = scrimAlpha
                                VarHandle.storeStoreFence()
                                composer.updateRememberedValue(drawScrim)
                            }
                            val scrimModifier = ClipKt.drawBehind(fillMax, drawScrim as Function1<DrawScope, Unit>)
                            val scrimStateChanged = composer.changed(state)
                            var scrimTaps = composer.rememberedValue()
                            if (scrimStateChanged || scrimTaps === empty) {
                                // The scrim tap handler captures the state and is rebuilt only
                                // when the state changes; the pointerInput key is Unit.
                                val handler = `ShellSheetKt$ShellSheet$2$4$1`(0)
                                scrimTaps = handler
                                handler.`$state` = state
                                VarHandle.storeStoreFence()
                                composer.updateRememberedValue(scrimTaps)
                            }
                            BoxKt.Box(
                                SuspendingPointerInputFilterKt.pointerInput(
                                    scrimModifier, unit, scrimTaps as PointerInputEventHandler,
                                ),
                                composer, 0,
                            )
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(417090546)
                            composer.end(false)
                        }
                        // The 24 dp spacing is converted once per composition and passed to the
                        // body lambda in pixels.
                        val spacingPx = density.toPx_0680j_4(24f)
                        val local = MaterialThemeKt._localMaterialTheme
                        // Both colors come from the current MaterialTheme: the sheet uses
                        // surfaceContainerLow, and the outline uses a copy of onSurfaceVariant
                        // adjusted by 0.4.
                        val sheetColor = (composer.consume(local) as `MaterialTheme$Values`).colorScheme.surfaceContainerLow
                        val outlineColor = Color.`copy_wmQWz5c$default`(
                            0.4f,
                            (composer.consume(local) as `MaterialTheme$Values`).colorScheme.onSurfaceVariant,
                        )
                        // Both content lambdas are rebuilt on every composition, but
                        // rememberComposableLambda keeps one stable instance per key and swaps in
                        // the new block. The list order, layer content first and body second, is
                        // the order in which the measure policy receives them.
                        val contentLambda = `ShellSheetKt$$ExternalSyntheticLambda6`(0)
                        contentLambda.`f$0` = content
                        contentLambda.`f$1` = layer
                        contentLambda.`f$2` = morph
                        VarHandle.storeStoreFence()
                        val layerContent = Expect_jvmKt.rememberComposableLambda(1708023233, contentLambda, composer)
                        val bodyLambda = `ShellSheetKt$$ExternalSyntheticLambda7`()
                        bodyLambda.`f$0` = layer
                        bodyLambda.`f$1` = morph
                        bodyLambda.`f$2` = sheetChrome
                        bodyLambda.`f$3` = spacingPx
                        bodyLambda.`f$4` = scopeThunk
                        bodyLambda.`f$5` = state
                        VarHandle.storeStoreFence()
                        val contents = EnumEntriesKt.listOf(
                            arrayOf<Function2<*, *, *>>(
                                layerContent,
                                Expect_jvmKt.rememberComposableLambda(476730690, bodyLambda, composer),
                            ),
                        )
                        val fillWidth = SizeKt.FillWholeMaxWidth
                        // The offset lambda is keyed on edge and runs during layout, so a moving
                        // edge changes the placement without rebuilding the modifier chain.
                        val edgeChanged = composer.changed(edge)
                        var sheetOffset = composer.rememberedValue()
                        if (edgeChanged || sheetOffset === empty) {
                            val lambda = `ShellSheetKt$$ExternalSyntheticLambda5`(4)
                            sheetOffset = lambda
                            lambda.`f$0` = edge
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(sheetOffset)
                        }
                        // The offset is applied before the clip and background, so the sheet shape
                        // and fill move together with the edge.
                        val sheetModifier = ImageKt.background_bw27NRU(
                            ClipKt.clip(OffsetKt.offset(fillWidth, sheetOffset as Function1<Density, IntOffset>), SheetShape),
                            sheetColor,
                            BrushKt.RectangleShape,
                        )
                        // The outline is drawn with the content and keyed on ruleClosed and the
                        // outline color, the only values it captures.
                        val outlineInvalid = composer.changed(ruleClosed) or composer.changed(outlineColor)
                        var drawOutline = composer.rememberedValue()
                        if (outlineInvalid || drawOutline === empty) {
                            val lambda = `ShellSheetKt$$ExternalSyntheticLambda9`()
                            drawOutline = lambda
                            lambda.`f$0` = ruleClosed
                            lambda.`f$1` = outlineColor
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(drawOutline)
                        }
                        // Connecting the state's nested-scroll handle lets scrollable children
                        // inside the sheet pass leftover scroll deltas to the sheet.
                        val scrollModifier = NestedScrollNodeKt.nestedScroll(
                            ClipKt.drawWithContent(sheetModifier, drawOutline as Function1<ContentDrawScope, Unit>),
                            state.nested,
                            null,
                        )
                        val dragStateChanged = composer.changed(state)
                        var onDrag = composer.rememberedValue()
                        if (dragStateChanged || onDrag === empty) {
                            val lambda = `ShellSheetKt$$ExternalSyntheticLambda10`(0)
                            onDrag = lambda
                            lambda.`f$0` = state
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(onDrag)
                        }
                        val onDelta = onDrag as Function1<Float, Unit>
                        val noOpDragStarted = DraggableKt.NoOpOnDragStarted
                        // The DraggableState is remembered once with no keys, so it reads onDelta
                        // through this updated State; a new onDrag after a state change therefore
                        // takes effect without rebuilding the draggable state.
                        val latestOnDelta = Updater.rememberUpdatedState(onDelta, composer)
                        var draggable = composer.rememberedValue()
                        if (draggable === empty) {
                            val deltaLambda = `LiveFillKt$$ExternalSyntheticLambda22`(1)
                            deltaLambda.`f$0` = latestOnDelta
                            VarHandle.storeStoreFence()
                            // The draggable state is assembled by hand: its delta lambda forwards
                            // to the latest callback, its drag scope points back at it, and a
                            // MutatorMutex keeps drags from running at the same time.
                            val newState = DefaultDraggableState()
                            newState.onDelta = deltaLambda
                            val dragScope = `SliderState$dragScope$1`(1)
                            dragScope.`this$0` = newState
                            VarHandle.storeStoreFence()
                            newState.dragScope = dragScope
                            newState.scrollMutex = MutatorMutex()
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(newState)
                            draggable = newState
                        }
                        val draggableState = draggable as DraggableState
                        val orientation = Orientation.Vertical
                        // Dragging is disabled while the rule is closed, matching the disabled
                        // back handler and scrim.
                        val dragEnabled = !ruleClosed
                        val stopStateChanged = composer.changed(state)
                        var onDragStopped = composer.rememberedValue()
                        if (stopStateChanged || onDragStopped === empty) {
                            // The drag-stop handler captures the state and is rebuilt only when
                            // the state changes.
                            onDragStopped = `ShellSheetKt$ShellSheet$2$10$1`(state, null)
                            composer.updateRememberedValue(onDragStopped)
                        }
                        val dragModifier = DraggableKt.`draggable$default`(
                            scrollModifier, draggableState, orientation, dragEnabled, null,
                            false, onDragStopped as Function3<*, *, *, *>, false, 184,
                        )
                        var blockTaps = composer.rememberedValue()
                        // The handler is a shared singleton instance, so it is stored once and
                        // never rebuilt.
                        if (blockTaps === empty) {
                            blockTaps = `ShellSheetKt$ShellSheet$2$11$1`.INSTANCE
                            composer.updateRememberedValue(blockTaps)
                        }
                        val sheetInputModifier = SuspendingPointerInputFilterKt.pointerInput(
                            dragModifier, unit, blockTaps as PointerInputEventHandler,
                        )
                        // The policy is keyed on edge and position, so it gets a new identity
                        // whenever the sheet moves, which also rebuilds the wrapper below.
                        val measureInvalid = composer.changed(screenH) or composer.changed(fullTop) or
                            composer.changed(state) or composer.changed(edge) or composer.changed(position)
                        var measure = composer.rememberedValue()
                        if (measureInvalid || measure === empty) {
                            val sheetPolicy = `ShellSheetKt$ShellSheet$2$12$1`()
                            measure = sheetPolicy
                            sheetPolicy.`$screenH` = screenH
                            sheetPolicy.`$fullTop` = fullTop
                            sheetPolicy.`$edge` = edge
                            sheetPolicy.`$state` = state
                            sheetPolicy.`$position` = position
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(measure)
                        }
                        val sheetMeasurePolicy = measure as MultiContentMeasurePolicy
                        // The two content lambdas are merged into one block that emits both
                        // children, and the multi-content policy measures them as separate lists
                        // in list order.
                        val combined = RulerKt.combineAsVirtualLayouts(contents)
                        val policyChanged = composer.changed(sheetMeasurePolicy)
                        var wrapped = composer.rememberedValue()
                        // The wrapper adapts the multi-content policy to a plain MeasurePolicy for
                        // the layout node and is replaced whenever the policy instance changes.
                        if (policyChanged || wrapped === empty) {
                            val policyImpl = MultiContentMeasurePolicyImpl()
                            wrapped = policyImpl
                            policyImpl.measurePolicy = sheetMeasurePolicy
                            VarHandle.storeStoreFence()
                            composer.updateRememberedValue(wrapped)
                        }
                        val measurePolicy = wrapped as MeasurePolicy
                        // The key hash, composition locals and materialized modifier are collected
                        // before the node starts, then set on the node that is created on insert
                        // or reused on recomposition.
                        val keyHash = composer.compositeKeyHashCode.hashCode()
                        val locals = composer.currentCompositionLocalScope()
                        val materialized = AbsoluteAlignment.materializeModifier(composer, sheetInputModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(LayoutNode.Constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                        Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                        Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                        // The children are composed inside the node, after its policy, locals and
                        // modifier are set, and end(true) closes the node group.
                        combined.invoke(composer, 0)
                        composer.end(true)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
