/*
 * Dispatches on type0 to one of sixteen behaviours, each reading its own captured pair and casting
 * both call arguments without checks, so a caller must pass the types its entry expects. Entry 0
 * measures a text slot and an end slot with subcomposition and places them on one row or stacked.
 * Entries 1 to 14 are composable bodies that take a GapComposer and an Int of changed flags,
 * either drawing small pieces of UI or handing off to screen functions. Entry 15 is a per-field
 * callback for Proto parsing that writes into Ref holders, and every other type0 looks up a stored
 * blob and decrypts it with AES-GCM.
 */
package com.alvitec.app.ui.kit

import com.alvitec.app.Stores
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.ScrimKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Constraints
import com.alvitec.app.`SheetWiring$$ExternalSyntheticLambda3`
import com.alvitec.app.ui.Brightness
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.ThemeKt
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.ui.screens.CodeUi
import com.alvitec.app.ui.screens.DownloadsState
import com.alvitec.app.ui.screens.EditField
import com.alvitec.app.ui.screens.MicScreenKt
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.PasswordScreensKt
import com.alvitec.app.ui.screens.PillUi
import com.alvitec.app.ui.screens.PressMenuKt
import com.alvitec.app.ui.screens.SettingsScreensKt
import com.alvitec.app.ui.screens.ShotUi
import com.alvitec.app.ui.screens.ThingsActions
import com.alvitec.app.ui.screens.ThingsScreensKt
import com.alvitec.app.ui.screens.WarningState
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.agents.TaskView
import com.alvitec.core.system.Proto
import com.alvitec.core.vault.Review
import kotlin.jvm.internal.Ref
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** Several small lambdas in one class; [type0] picks which one runs, the captured values sit in `f$0` and `f$1`. */
class RowsExternalSyntheticLambda4(
    @JvmField val type0: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Must be set before invoke. Its expected type depends on type0, and a missing or mismatched
     * value makes the cast in invoke throw.
     */
    @JvmField
    var `f$0`: Any? = null

    /**
     * Same rule as f$0: its type is fixed by the entry that type0 selects.
     */
    @JvmField
    var `f$1`: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {

        // Every branch returns directly. Composable and parsing entries return Unit, while the
        // last branch returns decrypted bytes or null.
        when (type0) {
            // Subcomposition lets the end content be composed a second time under another slot
            // only when it cannot sit beside the text.
            0 -> {
                val impl = `f$0` as ComposableLambdaImpl
                val function = `f$1` as Function3<*, *, *, *>
                val scope = p1 as SubcomposeMeasureScope
                val c = p2 as Constraints
                // Both branches report this maximum width as the layout width, so the result
                // always fills the available width.
                val containerWidthPx = Constraints.getMaxWidth_impl(c.value)
                // The 16 dp gap is rounded to whole pixels with the scope's density.
                val gap = scope.roundToPx_0680j_4(16.0f)
                val loose = Constraints.`copy_Zbe2FdA$default`(c.value, 0, 0, 0, 0, 10)
                val composableLambda = `RowsKt$$ExternalSyntheticLambda8`(0)
                composableLambda.`f$0` = impl
                val text = scope.subcompose("text", ComposableLambdaImpl(-1062664755, true, composableLambda)).first() as Measurable
                val composableLambda2 = `RowsKt$$ExternalSyntheticLambda9`(0)
                composableLambda2.`f$0` = function
                val end = scope.subcompose("end", ComposableLambdaImpl(515969146, true, composableLambda2)).first() as Measurable
                val value = c.value
                // For the fit test, the text's preferred width is capped at 55% of the container,
                // so long text alone does not force stacking. Example: container 1000, text
                // intrinsic 700, end intrinsic 300, gap 40 gives min(700, 550) = 550.
                val widthPx = Math.min(text.maxIntrinsicWidth(Constraints.getMaxHeight_impl(value)), (containerWidthPx * 0.55f).toInt())
                // Despite its name, this is the whole row requirement: end width plus gap plus
                // capped text. In the example, 300 + 40 + 550 = 890, which is at most 1000, so the
                // row branch is taken.
                val endWidth = end.maxIntrinsicWidth(Constraints.getMaxHeight_impl(value)) + gap + widthPx
                val map = emptyMap<Any?, Any?>()
                val result: MeasureResult
                // Text and end content share one row when they fit; otherwise the end content goes below the text.
                if (endWidth <= containerWidthPx) {
                    // The end is measured first so the text gets whatever width remains. In the
                    // example that is 1000 − 300 − 40 = 660, which is more than the 550 cap used
                    // only for the test.
                    val endPlaceable = end.measure_BRTryo0(loose)
                    val textPlaceable = text.measure_BRTryo0(
                        Constraints.`copy_Zbe2FdA$default`(loose, 0, containerWidthPx - endPlaceable.width - gap, 0, 0, 13)
                    )
                    // The row is as tall as its taller child and never shorter than the incoming
                    // minimum height.
                    val height = Math.max(textPlaceable.height, Math.max(endPlaceable.height, Constraints.getMinHeight_impl(value)))
                    // The placement lambda receives both placeables, the row height and the
                    // container width, and does the positioning itself.
                    val placeSide = `RowsKt$$ExternalSyntheticLambda10`()
                    placeSide.`f$0` = textPlaceable
                    placeSide.`f$1` = height
                    placeSide.`f$2` = endPlaceable
                    placeSide.`f$3` = containerWidthPx
                    result = scope.layout(containerWidthPx, height, map, placeSide)
                } else {
                    // When stacked, the text is measured without the width reduction, so it can
                    // take the full container width.
                    val contentPlaceable = text.measure_BRTryo0(loose)
                    val underContent = `RowsKt$$ExternalSyntheticLambda9`(1)
                    underContent.`f$0` = function
                    // The end content is composed again under "under" with variant 1 of lambda 9,
                    // and this result is what gets placed. The "end" slot measurable served only
                    // for the intrinsic-width test.
                    val endPlaceable = (scope.subcompose("under", ComposableLambdaImpl(2007738123, true, underContent)).first() as Measurable)
                        .measure_BRTryo0(loose)
                    val totalHeight = Math.max(contentPlaceable.height + endPlaceable.height, Constraints.getMinHeight_impl(value))
                    val youContentHeight = contentPlaceable.height
                    val rawField = endPlaceable.height
                    // The offset centres the stack vertically when the minimum height exceeds the
                    // content. For example, a minimum of 200 with text 60 and end 40 gives y = 50;
                    // when the content is taller, y is 0.
                    val y = (totalHeight - youContentHeight - rawField) / 2
                    // This evaluates to the same value as totalHeight.
                    val layoutHeight = Math.max(youContentHeight + rawField, Constraints.getMinHeight_impl(value))
                    val placeStacked = `RowsKt$$ExternalSyntheticLambda12`(0)
                    placeStacked.`f$0` = contentPlaceable
                    placeStacked.`f$1` = y
                    placeStacked.`f$2` = endPlaceable
                    result = scope.layout(containerWidthPx, layoutHeight, map, placeStacked)
                }
                return result
            }
            // Draws a menu item label in bodyLarge, coloured error for a danger item and onSurface
            // otherwise.
            1 -> {
                val m = `f$0` as MenuItem
                val s = `f$1` as ColorScheme
                val composer = p1 as GapComposer
                val i = p2 as Int
                // When shouldExecute declines, skipToGroupEnd keeps the group's earlier output
                // instead of redrawing; the other flag-checking entries follow the same pattern.
                if (composer.shouldExecute((i and 3) != 2, i and 1)) {
                    val label = m.label
                    val bodyLarge = (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.bodyLarge
                    TextKt.Text_Nvy7gAk(
                        label, null, if (m.danger) s.error else s.onSurface, 0L, 0L,
                        null, 0L, 0, false, 0, 0, bodyLarge, composer, 0, 0, 131066
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // Shows the state's line in a line slot that calls onOpen.
            2 -> {
                val line = `f$0` as DownloadsState
                val onOpen = `f$1` as () -> Unit
                val p = p2 as Int
                val composer = p1 as GapComposer
                if (composer.shouldExecute((p and 3) != 2, p and 1)) {
                    SurfacesKt.LineSlot(line.line, null, null, onOpen, composer, 0, 6)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // Entries 3, 4, 5, 7, 9, 10, 11, 12 and 14 pass both captured values to a screen
            // function along with flags from updateChangedFlags. They never test the incoming
            // flags, and p2 is only cast.
            3 -> {
                val ui = `f$0` as ShotUi
                val function = `f$1` as () -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                PressMenuKt.ShotLine(ui, function, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            4 -> {
                val function = `f$0` as () -> Unit
                val function1 = `f$1` as () -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                MicScreenKt.MicScreen(function, function1, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            5 -> {
                val review = `f$0` as Review
                val toggle = `f$1` as (Any?) -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                PressMenuKt.Chips(review, toggle, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            // Builds a column with the warning body and, when expanded, one row per reason
            // followed by a toggle button.
            6 -> {
                val state = `f$0` as WarningState
                val onToggle = `f$1` as () -> Unit
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The column's node is emitted inline, so every value it needs (measure
                    // policy, key hash, locals, modifier) is gathered before the node starts.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, Alignment.Start, composer, 0)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
                    // The node sequence is fixed: start a reusable node, create it while inserting
                    // or reuse the existing one, then set measure policy, locals and key hash,
                    // reconcile, and set the modifier. The final end(true) closes it.
                    composer.startReusableNode()
                    val constructor = LayoutNode.Constructor
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, locals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.set_impl(composer, keyHash, setKeyHash)
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater.set_impl(composer, modifier, setModifier)
                    // The body text uses bodyMedium in onSurfaceVariant.
                    val body = state.body
                    val theme = MaterialThemeKt._localMaterialTheme
                    val bodyMedium = (composer.consume(theme) as MaterialTheme.Values).typography.bodyMedium
                    TextKt.Text_Nvy7gAk(
                        body, null,
                        (composer.consume(theme) as MaterialTheme.Values).colorScheme.onSurfaceVariant, 0L,
                        0L, null, 0L, 0, false, 0, 0, bodyMedium, composer, 0, 0, 131066
                    )
                    // Both states open a replace group, with the collapsed state's group left
                    // empty, so the group structure stays balanced when expanded flips.
                    if (state.expanded) {
                        composer.startReplaceGroup(82208082)
                        composer.startReplaceGroup(-1659915330)
                        // One row per reason: an error symbol followed by the text.
                        for (reason in state.reasons as List<String>) {
                            val rowModifier = OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 12.0f, 0.0f, 0.0f, 13)
                            // Each reason row repeats the same node sequence as the column, and
                            // its own end(true) closes the row before the next reason.
                            val rowPolicy = RowKt.rowMeasurePolicy(OffsetKt.Start, Alignment.Top, composer, 48)
                            val rowKeyHash = composer.compositeKeyHashCode.hashCode()
                            val rowLocals = composer.currentCompositionLocalScope()
                            val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(constructor)
                            } else {
                                composer.useNode()
                            }
                            Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                            Updater.set_impl(composer, rowLocals, setLocals)
                            Updater.set_impl(composer, rowKeyHash, setKeyHash)
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, rowMaterialized, setModifier)
                            // The error symbol is drawn at size 18 in the scheme's error colour.
                            ThemeKt.Symbol_MBs18nI(
                                "error", null,
                                (composer.consume(theme) as MaterialTheme.Values).colorScheme.error, 18.0f,
                                composer, 3078, 2
                            )
                            val rowBodyMedium = (composer.consume(theme) as MaterialTheme.Values).typography.bodyMedium
                            // The reason text is padded away from the symbol and keeps the default
                            // text colour.
                            TextKt.Text_Nvy7gAk(
                                reason,
                                OffsetKt.`padding_qDBjuR0$default`(Modifier, 12.0f, 0.0f, 0.0f, 0.0f, 14),
                                0L, 0L, 0L, null, 0L, 0, false, 0, 0, rowBodyMedium, composer, 48, 0, 131068
                            )
                            composer.end(true)
                        }
                        // Closes the inner group once all rows are done. An empty reasons list
                        // yields no rows, but the button below still appears.
                        composer.end(false)
                        // The button calls onToggle, and its label comes from a lambda held in
                        // PressMenuKt.
                        ScrimKt.TextButton(
                            onToggle,
                            OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 12.0f, 0.0f, 0.0f, 13), false,
                            null, null, null, PressMenuKt.`lambda$270921738`, composer, 805306416, 508
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(82821200)
                        composer.end(false)
                    }
                    // Closes the column node opened by startReusableNode.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val v = `f$0` as PageState
                val owner = `f$1` as PagePictures
                val composer = p1 as GapComposer
                p2 as Int
                PressMenuKt.PlacedMark(v, owner, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            // Draws the field's icon in onSurfaceVariant.
            8 -> {
                val field = `f$0` as EditField
                val colors = `f$1` as ColorScheme
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    ThemeKt.Symbol_MBs18nI(field.icon, null, colors.onSurfaceVariant, 0.0f, composer, 0, 10)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            9 -> {
                val ui = `f$0` as CodeUi
                val onCode = `f$1` as () -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                PasswordScreensKt.CodeField(ui, onCode, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            10 -> {
                val brightness = `f$0` as Brightness
                val onPick = `f$1` as (Brightness) -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                SettingsScreensKt.BrightnessSwitch(brightness, onPick, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            11 -> {
                val list = `f$0` as List<*>
                val onLaunch = `f$1` as (String, String) -> Boolean
                val composer = p1 as GapComposer
                p2 as Int
                SettingsScreensKt.AppsScreen(list, onLaunch, composer, Updater.updateChangedFlags(49))
                return Unit
            }
            12 -> {
                val current = `f$0` as String
                val onSave = `f$1` as (String) -> Unit
                val composer = p1 as GapComposer
                p2 as Int
                PressMenuKt.Field(current, onSave, composer, Updater.updateChangedFlags(7))
                return Unit
            }
            // Renders a "Not now" word action, an 8 dp spacer and a fingerprint button labelled
            // "Allow the sign-in".
            13 -> {
                val view = `f$0` as TaskView
                val actions = `f$1` as AnswerActions
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, 1 and changed)) {
                    // The view must be TaskView.Approve, otherwise this cast throws.
                    view as TaskView.Approve
                    PressMenuKt.WordAction(0, composer, null, "Not now", actions.onClose)
                    OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(Modifier, 8.0f))
                    PressMenuKt.ActButton(
                        "Allow the sign-in", actions.onSource, null, "fingerprint", false,
                        composer, 3072, 20
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            14 -> {
                val ui = `f$0` as PillUi
                val actions = `f$1` as ThingsActions
                val composer = p1 as GapComposer
                p2 as Int
                ThingsScreensKt.TranslatePill(ui, actions, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            // Called once per parsed field. The Ref holders let the caller read the results after
            // parsing ends, and fields other than 1 and 2 are ignored.
            15 -> {
                val id = `f$0` as Ref.LongRef
                val items = `f$1` as Ref.ObjectRef<Any?>
                val field = p1 as Int
                val value = p2 as Proto.Value
                if (field == 1) {
                    // If field 1 appears more than once, the last value wins.
                    id.element = value.varint
                }
                // Field 2 holds a nested message whose fields are collected into a list.
                if (field == 2) {
                    // A fresh Proto over the field's bytes feeds each inner field to variant 29 of
                    // the SheetWiring lambda, which gets the new list. A repeated field 2 replaces
                    // the earlier list instead of extending it.
                    val bytes = value.bytes
                    val list = ArrayList<Any?>()
                    val proto = Proto()
                    proto.bytes = bytes
                    val collect = `SheetWiring$$ExternalSyntheticLambda3`(29)
                    collect.`f$0` = list
                    proto.fields(collect)
                    items.element = list
                }
                return Unit
            }
            else -> {
                // Every type0 outside 0 to 15 lands here.
                val dispatcher = `f$0` as Stores
                val scope = `f$1` as String
                val desired = p1 as String
                val id = p2 as Long
                var plain: ByteArray? = null
                // The lookup uses id, scope and desired. When no row is found, the method returns
                // null without touching the cipher.
                val value = dispatcher.q.grantKey(id, scope, desired).executeAsOneOrNull() as ByteArray?
                if (value != null) {
                    // runningAsyncCalls is cast to KeystoreVaultKeys, which supplies the key for
                    // the given scope.
                    val keys = dispatcher.runningAsyncCalls as KeystoreVaultKeys
                    // The first 12 bytes are the GCM nonce, the rest is ciphertext with its tag.
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // Mode 2 is Cipher.DECRYPT_MODE with a 128-bit tag. The blob must hold at
                    // least 12 + 16 = 28 bytes, and a shorter blob or a tag mismatch makes the
                    // cipher throw.
                    cipher.init(2, keys.grantKey(scope), GCMParameterSpec(128, value, 0, 12))
                    plain = cipher.doFinal(value, 12, value.size - 12)
                }
                return plain
            }
        }
    }
}
