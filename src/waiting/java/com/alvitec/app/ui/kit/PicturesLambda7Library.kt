/*
 * Library bodies that R8 merged into PicturesLambda7: applying a text-selection request to a core
 * text field (kind 2), the magnifier modifiers of the selection managers (3, 4), a slider part's
 * measure block (6), and kotlinx.coroutines' error forwarding, select and mutex steps (20 to 23).
 * They reach members Compose and kotlinx.coroutines keep private, so this file stays out of the
 * build; the libraries do this work themselves.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.`SelectionManager_androidKt$$ExternalSyntheticLambda4`
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.SliderKt
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda6`
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.`PainterNode$$ExternalSyntheticLambda0`
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.tracing.Trace
import com.alvitec.app.ui.`RootKt$$ExternalSyntheticLambda39`
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

/** Runs library kind [classId] of PicturesLambda7 over its [captured] value and arguments. */
@Suppress("UNCHECKED_CAST")
internal fun picturesLambda7Library(classId: Int, captured: Any?, p1: Any?, p2: Any?, p3: Any?): Any? {
        val emptyValue = Composer.Companion.Empty
        return when (classId) {
            2 -> {
                // Applies a set-selection request to a core text field. It returns true only when
                // the selection was actually changed.
                val node = captured as CoreTextFieldSemanticsModifierNode
                var start = p1 as Int
                var end = p2 as Int
                val relativeToOriginal = p3 as Boolean
                // When the indices are not relative to the original text, they refer to the
                // transformed text and are mapped back through offsetMapping.
                if (!relativeToOriginal) {
                    start = node.offsetMapping.transformedToOriginal(start)
                }
                if (!relativeToOriginal) {
                    end = node.offsetMapping.transformedToOriginal(end)
                }
                var handled = true
                // A disabled field rejects every request and returns false.
                if (node.enabled) {
                    val selection = node.value.selection
                    // The current selection is packed into a Long, with the start in the high 32
                    // bits and the end in the low 32. For example, 0x0000000300000007 is the range
                    // 3 to 7. A request for exactly the current range returns false and changes
                    // nothing.
                    if (start != (selection shr 32).toInt() || end != (selection and 0xffffffffL).toInt()) {
                        // Both ends must lie within 0 and the text length, in either order. For a
                        // 5-character text, (2, 6) fails, so the toolbar is hidden, the handles
                        // are cleared and false is returned.
                        if (min(start, end) >= 0 && max(start, end) <= node.value.annotatedString.text.length) {
                            // A non-empty range in transformed coordinates enters selection mode.
                            // A collapsed range, or one given in original coordinates, instead
                            // hides the floating toolbar and clears the handles.
                            if (!relativeToOriginal && start != end) {
                                node.manager.`enterSelectionMode$foundation`(true)
                            } else {
                                val manager = node.manager
                                manager.updateFloatingToolbar(false)
                                manager.setHandleState(HandleState.None)
                            }
                            // The new value keeps the current text and replaces only the selection
                            // with start to end.
                            node.state.onValueChange.invoke(
                                TextFieldValue(node.value.annotatedString, Trace.TextRange(start, end), null)
                            )
                        } else {
                            val manager = node.manager
                            manager.updateFloatingToolbar(false)
                            manager.setHandleState(HandleState.None)
                            handled = false
                        }
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }
                handled
            }
            3 -> {
                // Builds the magnifier modifier for a SelectionManager. It reads three remembered
                // slots in a fixed order (size, center, factory), and that order must stay the
                // same on every recomposition.
                val manager = captured as SelectionManager
                val modifier = p1 as Modifier
                val composer = p2 as GapComposer
                composer.startReplaceGroup(-1914520728)
                val density = composer.consume(CompositionLocalsKt.LocalDensity) as Density
                // The size state is created once, starting at IntSize 0, and is shared by the
                // center and factory lambdas below.
                var rememberedSize = composer.rememberedValue()
                if (rememberedSize === emptyValue) {
                    rememberedSize = Updater.`mutableStateOf$default`(IntSize.box_impl(0L))
                    composer.updateRememberedValue(rememberedSize)
                }
                val magnifierSize = rememberedSize as MutableState<*>
                val managerChanged = composer.changedInstance(manager)
                var rememberedCenter = composer.rememberedValue()
                // The center lambda is rebuilt only when the manager instance changes, or on first
                // composition.
                if (managerChanged || rememberedCenter === emptyValue) {
                    val center = `Recomposer$$ExternalSyntheticLambda6`(15)
                    center.`f$0` = manager
                    center.`f$1` = magnifierSize
                    rememberedCenter = center
                    composer.updateRememberedValue(rememberedCenter)
                }
                val magnifierCenter = rememberedCenter as Function0<*>
                val densityChanged = composer.changed(density)
                var rememberedFactory = composer.rememberedValue()
                // The factory lambda is rebuilt only when the density changes, or on first
                // composition.
                if (densityChanged || rememberedFactory === emptyValue) {
                    val factory = `SelectionManager_androidKt$$ExternalSyntheticLambda4`(0)
                    factory.`f$0` = density
                    factory.`f$1` = magnifierSize
                    rememberedFactory = factory
                    composer.updateRememberedValue(rememberedFactory)
                }
                val magnifierFactory = rememberedFactory as Function1<*, *>
                val composedBlock = `RootKt$$ExternalSyntheticLambda39`(3)
                composedBlock.`f$0` = magnifierCenter
                composedBlock.`f$1` = magnifierFactory
                // Returns the incoming modifier extended by an element built from the center and
                // factory lambdas. The replace group is closed just before this value is returned.
                val modifier1 = AbsoluteAlignment.`composed$default`(modifier, composedBlock)
                composer.end(false)
                modifier1
            }
            4 -> {
                // Same steps as the SelectionManager branch, but for a TextFieldSelectionManager.
                // It uses its own group key and different lambda variants, 17 and 2.
                val manager = captured as TextFieldSelectionManager
                val modifier = p1 as Modifier
                val composer = p2 as GapComposer
                composer.startReplaceGroup(1980580247)
                val density = composer.consume(CompositionLocalsKt.LocalDensity) as Density
                var rememberedSize = composer.rememberedValue()
                if (rememberedSize === emptyValue) {
                    rememberedSize = Updater.`mutableStateOf$default`(IntSize.box_impl(0L))
                    composer.updateRememberedValue(rememberedSize)
                }
                val magnifierSize = rememberedSize as MutableState<*>
                val managerChanged = composer.changedInstance(manager)
                var rememberedCenter = composer.rememberedValue()
                if (managerChanged || rememberedCenter === emptyValue) {
                    val center = `Recomposer$$ExternalSyntheticLambda6`(17)
                    center.`f$0` = manager
                    center.`f$1` = magnifierSize
                    rememberedCenter = center
                    composer.updateRememberedValue(rememberedCenter)
                }
                val magnifierCenter = rememberedCenter as Function0<*>
                val densityChanged = composer.changed(density)
                var rememberedFactory = composer.rememberedValue()
                if (densityChanged || rememberedFactory === emptyValue) {
                    val factory = `SelectionManager_androidKt$$ExternalSyntheticLambda4`(2)
                    factory.`f$0` = density
                    factory.`f$1` = magnifierSize
                    rememberedFactory = factory
                    composer.updateRememberedValue(rememberedFactory)
                }
                val magnifierFactory = rememberedFactory as Function1<*, *>
                val composedBlock = `RootKt$$ExternalSyntheticLambda39`(3)
                composedBlock.`f$0` = magnifierCenter
                composedBlock.`f$1` = magnifierFactory
                val modifier1 = AbsoluteAlignment.`composed$default`(modifier, composedBlock)
                composer.end(false)
                modifier1
            }
            6 -> {
                // Measure block: measures p2 with the constraints in p3 and reports a layout of
                // exactly the measured size.
                val state = captured as SliderState
                val scope = p1 as MeasureScope
                val placeable = (p2 as Measurable).measure_BRTryo0((p3 as Constraints).value)
                // When this comparison holds, the value is half the placeable's width for a
                // vertical slider, or half its height otherwise. For example, a horizontal
                // placeable 48 px high gives 24. Otherwise the value is rounded to pixels from the
                // scope.
                val crossPxValue = if (Dp.equals_impl0(Float.NaN, Float.NaN)) {
                    if (state.orientation == Orientation.Vertical) placeable.width / 2 else placeable.height / 2
                } else {
                    scope.roundToPx_0680j_4(Float.NaN)
                }
                val w = placeable.width
                val h = placeable.height
                // The computed value is reported to the parent under CornerSizeAlignmentLine.
                val alignmentLines = mapOf(SliderKt.CornerSizeAlignmentLine to crossPxValue)
                val placement = `PainterNode$$ExternalSyntheticLambda0`(12)
                placement.`f$0` = placeable
                // The placement lambda holds the measured placeable. Because this branch has no
                // trailing Unit, the layout result is returned.
                scope.layout(w, h, alignmentLines, placement)
            }
            20 -> {
                // Forwards p1, cast to Throwable, to the captured handler. A non-Throwable p1
                // throws here.
                val handler = captured as (Throwable) -> Unit
                handler.invoke(p1 as Throwable)
                Unit
            }
            21 -> {
                // Does not act right away. It returns a new lambda that holds p3, the channel and
                // the select instance, for the caller to invoke later.
                val channel = captured as BufferedChannel<*>
                val select = p1 as SelectImplementation<*>
                val onCancel = `RowsKt$$ExternalSyntheticLambda34`(11)
                onCancel.`f$0` = p3
                onCancel.`f$1` = channel
                onCancel.`f$2` = select
                onCancel
            }
            22 -> {
                // Clears the mutex's owner field, then unlocks with a null owner. The owner is
                // reset before unlock is called.
                val mutex = captured as MutexImpl
                MutexImpl.`owner$volatile$FU`.set(mutex, null)
                mutex.unlock(null)
                Unit
            }
            else -> {
                (captured as SemaphoreAndMutexImpl).release()
                Unit
            }
        }
}
