/*
 * Packs many unrelated three-argument callbacks into one class, and classId picks which body
 * invoke runs. Each body casts captured, and whichever of p1, p2 and p3 it uses, to the types it
 * expects, so these values must match the branch. A mismatch throws ClassCastException. Most
 * branches are composable bodies, where p2 is the composer and p3 the changed flags; kind 1 hands
 * a tap's position on. The library bodies R8 merged in (magnifier modifiers, a slider part's
 * measure, a text-selection request, coroutine primitives) stand in PicturesLambda7Library.kt.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.alvitec.app.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import com.alvitec.app.ui.kit.LoweredUpdater as Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Dp
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.ui.screens.AfterImportRow
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.app.ui.screens.CodeUi
import com.alvitec.app.ui.screens.HistoryLineUi
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.app.ui.screens.PurposeRowState
import com.alvitec.app.ui.screens.UsageState
import com.alvitec.core.vault.DeleteGroup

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
        val rectangleShape = RectangleShape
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
                val scope = p1 as BoxWithConstraintsScope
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
                if (composer.shouldExecute((flags and 0x13) != 18, flags and 1)) {
                    // Gap between up to five tiles sharing the row width, never negative.
                    val gap = Dp((scope.maxWidth.value - 240.0f) / 4.0f)
                    val zero = Dp(0.0f)
                    // Four gaps sit between five tiles, and a negative gap is clamped to zero. For
                    // example, a max width of 400 dp gives (400 − 240) / 4 = 40 dp. A max width of
                    // 200 dp gives −10, which becomes 0.
                    val measurePolicy = rowMeasurePolicy(
                        Arrangement.spacedBy(if (gap.compareTo(zero) < 0) zero else gap),
                        Alignment.Companion.Top, composer, 0
                    )
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalMap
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
                        lowered(composer, 0) { Kit.SiteTile(it.site, it.icon, Modifier, it.onClick) }
                    }
                    composer.endReplaceGroup()
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                // Tap handler: p2 is the pointer change, and its position is passed to the
                // captured callback. p1 and p3 are not used.
                val onTap = captured as Function1<Offset, Unit>
                onTap.invoke((p2 as PointerInputChange).position)
                Unit
            }
            5 -> {
                // Wraps a captured composable: it invokes the content with flags 0, unless the
                // bits under mask 0x11 equal 16 (bit 4 set, lowest bit clear), which allows a
                // skip.
                val content = captured as Function2<Any?, Any?, Any?>
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    content.invoke(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            7 -> {
                // Draws a sheet: a column clipped to SheetShape and filled with
                // surfaceContainerLow.
                val sheet = captured as ComposableLambdaImpl
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val modifier = modifierCompanion.clip(SheetShape).background(
                        colors(composer).surfaceContainerLow,
                        rectangleShape
                    )
                    val measurePolicy = composed(composer) { columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start) }
                    val rememberedCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalMap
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
                    lowered(composer, 0) { SheetHandle() }
                    lowered(composer, 0) { SheetBody(Modifier, handed(sheet)) }
                    composer.endNode()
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    lowered(composer, 0) { Kit.ReviewLabel(g.why) }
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val arg1 = s.custom.size.toString()
                    SectionHeader("Fields", arg1, null, null, composer, 6, 12)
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    EndValue_iJQMabo("${code.secondsLeft} s", 0L, composer, 0, 2)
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    lowered(composer, 0) { Kit.StatusLine(status) }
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    Text_Nvy7gAk(
                        s.organizeAction, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                        type(composer).labelLarge,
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    Text_Nvy7gAk(
                        row.button, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                        type(composer).labelLarge,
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    MonthTotal(s.total, "Total", null, composer, 48, 4)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            15 -> {
                // Shows the chosen option's name as the row's end value.
                val state = captured as AppRowState
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    EndValue_iJQMabo(state.choice.name, 0L, composer, 0, 2)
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val arg6 = colors(composer).onSurface
                    EndValue_iJQMabo(row.cost, arg6, composer, 0, 0)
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val arg6 = colors(composer).onSurface
                    EndValue_iJQMabo(row.spend, arg6, composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            18 -> {
                val apps = captured as List<*>?
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // The "no app" message appears only for a non-null empty list. A null list or
                    // a non-empty list both get the explanatory sentence.
                    val text = if (apps != null && apps.isEmpty()) {
                        "No app on this phone opens links."
                    } else {
                        "What a tap on a link does when an app on this phone opens it."
                    }
                    val bodyMedium = type(composer).bodyMedium
                    val color = colors(composer).onSurfaceVariant
                    Text_Nvy7gAk(
                        text,
                        `padding_qDBjuR0$default`(Modifier.Companion, 16.0f, 0.0f, 16.0f, 8.0f, 2),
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
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val surface = modifierCompanion.background(
                        colors(composer).surfaceContainerLow,
                        rectangleShape
                    )
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalMap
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
                    val ageEnd = LineEnd.Age(center.age)
                    lowered(composer, 0) {
                        ListLine(center.title, center.lead, Modifier, center.second, center.written, ageEnd, false, center.onClick)
                    }
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            // The library kinds (2, 3, 4, 6 and 20 on) stand in PicturesLambda7Library.kt.
            else -> Unit
        }
    }
}

/** The theme's colours in [composer]. */
private fun colors(composer: Composer) = composed(composer) { MaterialTheme.colorScheme }

/** The theme's type in [composer]. */
private fun type(composer: Composer) = composed(composer) { MaterialTheme.typography }
