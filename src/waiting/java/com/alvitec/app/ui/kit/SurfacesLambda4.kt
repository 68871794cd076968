/*
 * Supplies the composable bodies for the fill strip. With class id 0 it emits a 48-high full-width
 * row holding a scrolling row of chips built from the captured state. With any other id it re-runs
 * FillStrip with the same captured values so Compose can restart that scope. The three captured
 * values are lateinit and must be assigned before the first invoke, or reading them throws. Both
 * bodies cast their two arguments to the composer and the change bits on entry.
 */
package com.alvitec.app.ui.kit

import androidx.collection.`IntIntPair$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode

/**
 * Composable bodies for the fill strip, picked by [classId]: 0 draws the chip row,
 * anything else recomposes [FillStrip].
 */
class SurfacesLambda4(val classId: Int) : (Any?, Any?) -> Any {
    /**
     * Read on every invocation; its failed, offer, options and logins fields decide which chips
     * appear.
     */
    lateinit var state: FillStripState
    lateinit var onDismiss: () -> Unit
    lateinit var onPick: (FillOption) -> Unit

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (this.classId) {
            0 -> {
                val state = state
                val onDismiss = onDismiss
                val onPick = onPick
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The body runs unless the change bits and the composer together allow skipping;
                // when it skips, skipToGroupEnd keeps the previously emitted nodes.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Outer full-width row, 48dp tall.
                    val rowModifier = SizeKt.height_3ABfNKs(SizeKt.FillWholeMaxWidth, 48.0f)
                    val vertical = Alignment.Companion.CenterVertically
                    val rowPolicy = RowKt.rowMeasurePolicy(OffsetKt.Start, vertical, composer, 48)
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val rowLocals = composer.currentCompositionLocalScope()
                    val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                    // A layout node is created on first composition and reused afterwards. Its
                    // measure policy, locals, key hash and modifier are then written through
                    // Updater, and the matching end(true) below closes it.
                    composer.startReusableNode()
                    val inserting = composer.inserting
                    val constructor = LayoutNode.Constructor
                    if (inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composer, rowLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    Updater.set_impl(composer, rowHash, setKeyHash)
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composer, rowMaterialized, setModifier)

                    // Horizontally scrolling chip row filling the remaining width.
                    val chipsModifier = OffsetKt.`padding_qDBjuR0$default`(
                        ImageKt.`scroll$default`(
                            LayoutWeightElement(1.0f, true),
                            ImageKt.rememberScrollState(composer),
                            false
                        ),
                        16.0f, 0.0f, 8.0f, 0.0f, 10
                    )
                    // The inner row takes the leftover width through its weight and spaces its
                    // chips 8 apart. It scrolls horizontally with a remembered scroll state, so
                    // the offset survives recomposition.
                    val chipsPolicy = RowKt.rowMeasurePolicy(OffsetKt.spacedBy_0680j_4(8.0f), vertical, composer, 54)
                    val chipsHash = composer.compositeKeyHashCode.hashCode()
                    val chipsLocals = composer.currentCompositionLocalScope()
                    val chipsMaterialized = AbsoluteAlignment.materializeModifier(composer, chipsModifier)
                    // Uses the same node pattern as the outer row; this node nests inside it
                    // because the outer node is still open.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, chipsPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, chipsLocals, setLocals)
                    `IntIntPair$$ExternalSyntheticOutline0`.m(chipsHash, composer, setKeyHash, composer)
                    Updater.set_impl(composer, chipsMaterialized, setModifier)
                    // A failed state shows only the inert chip, with no offer, option or logins
                    // chips.
                    if (state.failed) {
                        composer.startReplaceGroup(-694734896)
                        InertChip(composer, 54)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-61852852)
                        val offer = state.offer
                        val empty = Composer.Companion.Empty
                        // A group is opened even when there is no offer. This keeps the group
                        // count matched with the end(false) that follows, so the slot table stays
                        // aligned when the offer appears or disappears.
                        if (offer == null) {
                            composer.startReplaceGroup(-61828952)
                        } else {
                            composer.startReplaceGroup(-61828951)
                            val icon = offer.icon
                            val label = offer.label
                            // The click lambda is rebuilt only when onPick or the offer changes,
                            // or on first composition when the slot holds the Empty marker.
                            // Otherwise the remembered lambda is reused and the chip receives a
                            // stable callback.
                            val pickChanged = composer.changed(onPick) or composer.changed(offer)
                            var onClick = composer.rememberedValue()
                            if (pickChanged || onClick === empty) {
                                val value = { onPick(offer) }
                                onClick = value
                                composer.updateRememberedValue(value)
                            }
                            // The offer chip is the only one passed true as its third argument;
                            // the option chips below pass false.
                            FillChip(icon, label, true, onClick as () -> Unit, composer, 384, 0)
                        }
                        composer.end(false)
                        composer.startReplaceGroup(-694727826)
                        // Each option uses its own remembered slots in list order. If the list is
                        // reordered, the changed check on the option sees a different value and
                        // rebuilds that chip's lambda.
                        for (option in state.options) {
                            val icon = option.icon
                            val label = option.label
                            val pickChanged = composer.changed(onPick) or composer.changed(option)
                            var onClick = composer.rememberedValue()
                            if (pickChanged || onClick === empty) {
                                val value = { onPick(option) }
                                onClick = value
                                composer.updateRememberedValue(value)
                            }
                            FillChip(icon, label, false, onClick as () -> Unit, composer, 0, 4)
                        }
                        composer.end(false)
                        // The extra "All logins" chip appears only when logins is set, and it
                        // calls onDismiss rather than onPick.
                        if (state.logins) {
                            composer.startReplaceGroup(-694721051)
                            FillChip("key", "All logins", false, onDismiss, composer, 54, 4)
                        } else {
                            composer.startReplaceGroup(-61469010)
                        }
                        composer.end(false)
                        composer.end(false)
                    }
                    // The first end(true) closes the inner chip row node and the second closes the
                    // outer row; dropping either leaves the composer's node stack unbalanced.
                    composer.end(true)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val state = state
                val onPick = onPick
                val onDismiss = onDismiss
                val composer = p1 as GapComposer
                // Restarts FillStrip with the same captured state and callbacks, passed in the
                // order state, onPick, onDismiss.
                FillStrip(state, onPick, onDismiss, composer, Updater.updateChangedFlags(9))
                return Unit
            }
        }
    }
}
