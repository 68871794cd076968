/*
 * Packs many unrelated three-argument callbacks into one class, and classId picks which body
 * invoke runs. Each body casts captured, and whichever of p1, p2 and p3 it uses, to the types it
 * expects, so these values must match the branch. A mismatch throws ClassCastException. Most
 * branches are composable bodies, where p2 is the composer and p3 the changed flags. Others build
 * magnifier modifiers, measure a slider part, apply a text-selection request, or forward to error
 * handlers and coroutine primitives. The return value is Unit, a Boolean, a Modifier, a layout
 * result or a new lambda, depending on the branch.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.`SelectionManager_androidKt$$ExternalSyntheticLambda4`
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.SliderKt
import androidx.compose.material3.SliderState
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda6`
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.draw.`PainterNode$$ExternalSyntheticLambda0`
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BrushKt
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.tracing.Trace
import com.alvitec.app.ui.`RootKt$$ExternalSyntheticLambda39`
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.app.ui.screens.CodeUi
import com.alvitec.app.ui.screens.HistoryLineUi
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.SettingsScreensKt
import com.alvitec.app.ui.screens.UsageState
import com.alvitec.core.vault.DeleteGroup
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

/** Three-argument callbacks sharing one class; [classId] picks the body, [captured] holds its captured value. */
class PicturesLambda7(val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Holds the one value the chosen body closes over. It must be set before invoke, and its type
     * must match what that branch casts it to.
     */
    @JvmField var captured: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Shared constants are read once per call, whichever branch runs. emptyValue is the
        // sentinel that rememberedValue returns for a slot that has not been filled yet.
        val emptyValue = Composer.Companion.Empty
        val rectangleShape = BrushKt.RectangleShape
        val setModifier = ComposeUiNode.Companion.SetModifier
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        val nodeFactory = LayoutNode.Constructor
        val modifierCompanion = Modifier.Companion
        return when (classId) {
            0 -> {
                // Lays out a row of site tiles inside a BoxWithConstraints scope, using the
                // scope's maximum width to space them.
                val tiles = captured as ArrayList<SiteTileUi>
                val scope = p1 as BoxWithConstraintsScopeImpl
                val composer = p2 as GapComposer
                var flags = p3 as Int
                // If bits 1–2 are both clear, the caller has not said whether the scope changed,
                // so the composer compares it. It records 4 for changed and 2 for unchanged.
                if ((flags and 6) == 0) {
                    flags = flags or if (composer.changed(scope)) 4 else 2
                }
                // The body may be skipped only when the bits under mask 0x13 equal 18, meaning
                // bits 1 and 4 are set and the lowest bit is clear. For example, flags 16 with an
                // unchanged scope becomes 18, which allows a skip. Flags 0 with an unchanged scope
                // becomes 2, so the body runs.
                if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
                    // Gap between up to five tiles sharing the row width, never negative.
                    val gap = Dp.box_impl((scope.getMaxWidth_D9Ej5fM() - 240.0f) / 4.0f)
                    val zero = Dp.box_impl(0.0f)
                    // Four gaps sit between five tiles, and a negative gap is clamped to zero. For
                    // example, a max width of 400 dp gives (400 − 240) / 4 = 40 dp. A max width of
                    // 200 dp gives −10, which becomes 0.
                    val measurePolicy = RowKt.rowMeasurePolicy(
                        OffsetKt.spacedBy_0680j_4((if (gap.compareTo(zero) < 0) zero else gap).value),
                        Alignment.Companion.Top, composer, 0
                    )
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, modifierCompanion)
                    // A new LayoutNode is created only while the composer is inserting; otherwise
                    // the existing node is reused. Either way, the setters below push the measure
                    // policy, locals, key hash and modifier onto it. The end(true) call further
                    // down closes this node group.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, rowHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier, setModifier)
                    // The tile loop sits in its own replace group, so the number of tiles emitted
                    // can differ between recompositions. end(false) closes the group.
                    composer.startReplaceGroup(1791713125)
                    // Only the first five tiles are drawn. A shorter list draws fewer, and an
                    // empty list leaves the row empty.
                    for (it in tiles.take(5)) {
                        Kit.SiteTile(it.site, it.icon, null, it.onClick, composer, 0)
                    }
                    composer.end(false)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                // Tap handler: p2 is the pointer change, and its position is passed to the
                // captured callback. p1 and p3 are not used.
                val onTap = captured as Function1<Offset, Unit>
                onTap.invoke(Offset.box_impl((p2 as PointerInputChange).position))
                Unit
            }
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
            5 -> {
                // Wraps a captured composable: it invokes the content with flags 0, unless the
                // bits under mask 0x11 equal 16 (bit 4 set, lowest bit clear), which allows a
                // skip.
                val content = captured as Function2<Any?, Any?, Any?>
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    content.invoke(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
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
            7 -> {
                // Draws a sheet: a column clipped to SheetShape and filled with
                // surfaceContainerLow.
                val sheet = captured as ComposableLambdaImpl
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val modifier = ImageKt.background_bw27NRU(
                        ClipKt.clip(modifierCompanion, SheetPartsKt.SheetShape),
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).colorScheme.surfaceContainerLow,
                        rectangleShape
                    )
                    val measurePolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, Alignment.Companion.Start, composer, 0)
                    val rememberedCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, rememberedCompositeKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materializedModifier, setModifier)
                    // The handle is emitted before the body, so it is the first child in the
                    // column. The captured content goes into the body.
                    SheetPartsKt.SheetHandle(0, composer)
                    SheetPartsKt.SheetBody(null, sheet, composer, 0)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            8 -> {
                // Shows the group's why text as a review label.
                val g = captured as DeleteGroup
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    Kit.ReviewLabel(g.why, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            9 -> {
                // The header counts the custom fields. For example, three custom entries show
                // "Fields" with "3".
                val s = captured as PasswordEditState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val arg1 = s.custom.size.toString()
                    RowsKt.SectionHeader("Fields", arg1, null, null, composer, 6, 12)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            10 -> {
                // Shows the seconds left with a unit suffix. For example, 12 shows "12 s".
                val code = captured as CodeUi
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    RowsKt.EndValue_iJQMabo("${code.secondsLeft} s", 0L, composer, 0, 2)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            11 -> {
                // Shows a status line for a working status, with the other four arguments left
                // null.
                val status = captured as StatusUi.Working
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    Kit.StatusLine(status, null, null, null, null, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            12 -> {
                // Shows the organize action label in the theme's labelLarge style.
                val s = captured as PasswordsState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(
                        s.organizeAction, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.labelLarge,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            13 -> {
                // Shows the row's button text in labelLarge.
                val row = captured as AfterImportRow
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(
                        row.button, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.labelLarge,
                        composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            14 -> {
                // Shows the usage total under the "Total" label.
                val s = captured as UsageState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    SettingsScreensKt.MonthTotal(s.total, "Total", null, composer, 48, 4)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            15 -> {
                // Shows the chosen option's label as the row's end value.
                val state = captured as AppRowState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    RowsKt.EndValue_iJQMabo(state.choice.label, 0L, composer, 0, 2)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            16 -> {
                // Shows the row's cost as an end value in the onSurface color.
                val row = captured as PurposeRowState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val arg6 = (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).colorScheme.onSurface
                    RowsKt.EndValue_iJQMabo(row.cost, arg6, composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            17 -> {
                // Shows the account's spend as an end value in the onSurface color.
                val row = captured as AccountState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val arg6 = (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).colorScheme.onSurface
                    RowsKt.EndValue_iJQMabo(row.spend, arg6, composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            18 -> {
                val apps = captured as List<*>?
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // The "no app" message appears only for a non-null empty list. A null list or
                    // a non-empty list both get the explanatory sentence.
                    val text = if (apps != null && apps.isEmpty()) {
                        "No app on this phone opens links."
                    } else {
                        "What a tap on a link does when an app on this phone opens it."
                    }
                    val local = MaterialThemeKt._localMaterialTheme
                    val bodyMedium = (composer.consume(local) as MaterialTheme.Values).typography.bodyMedium
                    val color = (composer.consume(local) as MaterialTheme.Values).colorScheme.onSurfaceVariant
                    TextKt.Text_Nvy7gAk(
                        text,
                        OffsetKt.`padding_qDBjuR0$default`(Modifier.Companion, 16.0f, 0.0f, 16.0f, 8.0f, 2),
                        color, 0L, 0L, null, 0L, 0, false, 0, 0, bodyMedium, composer, 0, 0, 131064
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            19 -> {
                // Draws one history line inside a box with a surfaceContainerLow background. The
                // line's age is shown as its trailing end.
                val center = captured as HistoryLineUi
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val surface = ImageKt.background_bw27NRU(
                        modifierCompanion,
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).colorScheme.surfaceContainerLow,
                        rectangleShape
                    )
                    val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, surface)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, measurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, rowHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier, setModifier)
                    // The age end is filled from the entry before being passed to ListLine, so the
                    // age text shows at the line's end.
                    val ageEnd = LineEnd.Age()
                    ageEnd.text = center.age
                    SheetPartsKt.ListLine(
                        center.title, center.lead, null, center.second, center.written, ageEnd, false,
                        center.onClick, composer, 0, 68
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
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
}
