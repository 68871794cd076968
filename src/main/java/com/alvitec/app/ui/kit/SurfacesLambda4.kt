/*
 * Supplies the composable bodies for the fill strip. With class id 0 it emits a 48-high full-width
 * row holding a scrolling row of chips built from the captured state. With any other id it re-runs
 * FillStrip with the same captured values so Compose can restart that scope. The three captured
 * values are lateinit and must be assigned before the first invoke, or reading them throws. Both
 * bodies cast their two arguments to the composer and the change bits on entry.
 */
@file:OptIn(InternalComposeApi::class)

package com.alvitec.app.ui.kit

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Updater
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.unit.dp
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
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Outer full-width row, 48dp tall.
                    val rowModifier = Modifier.fillMaxWidth().height(48.dp)
                    val vertical = Alignment.Companion.CenterVertically
                    val rowPolicy = composed(composer) { rowMeasurePolicy(Arrangement.Start, vertical) }
                    val rowHash = composer.compositeKeyHashCode.hashCode()
                    val rowLocals = composer.currentCompositionLocalMap
                    val rowMaterialized = composer.materialize(rowModifier)
                    // A layout node is created on first composition and reused afterwards. Its
                    // measure policy, locals, key hash and modifier are then written through
                    // Updater, and the matching endNode() below closes it.
                    composer.startReusableNode()
                    val inserting = composer.inserting
                    val constructor = LayoutNode.Constructor
                    if (inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(rowPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(rowLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    Updater<ComposeUiNode>(composer).set(rowHash, setKeyHash)
                    Updater<ComposeUiNode>(composer).reconcile {}
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater<ComposeUiNode>(composer).set(rowMaterialized, setModifier)

                    // Horizontally scrolling chip row filling the remaining width.
                    val chipsModifier = LayoutWeightElement(1.0f, true)
                        .horizontalScroll(composed(composer) { rememberScrollState() })
                        .padding(start = 16.dp, end = 8.dp)
                    // The inner row takes the leftover width through its weight and spaces its
                    // chips 8 apart. It scrolls horizontally with a remembered scroll state, so
                    // the offset survives recomposition.
                    val chipsPolicy = composed(composer) { rowMeasurePolicy(Arrangement.spacedBy(8.dp), vertical) }
                    val chipsHash = composer.compositeKeyHashCode.hashCode()
                    val chipsLocals = composer.currentCompositionLocalMap
                    val chipsMaterialized = composer.materialize(chipsModifier)
                    // Uses the same node pattern as the outer row; this node nests inside it
                    // because the outer node is still open.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(chipsPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(chipsLocals, setLocals)
                    Updater<ComposeUiNode>(composer).set(chipsHash, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(chipsMaterialized, setModifier)
                    // A failed state shows only the inert chip, with no offer, option or logins
                    // chips.
                    if (state.failed) {
                        composer.startReplaceGroup(-694734896)
                        InertChip(composer, 54)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-61852852)
                        val offer = state.offer
                        val empty = Composer.Companion.Empty
                        // A group is opened even when there is no offer. This keeps the group
                        // count matched with the endReplaceGroup() that follows, so the slot table stays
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
                        composer.endReplaceGroup()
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
                        composer.endReplaceGroup()
                        // The extra "All logins" chip appears only when logins is set, and it
                        // calls onDismiss rather than onPick.
                        if (state.logins) {
                            composer.startReplaceGroup(-694721051)
                            FillChip("key", "All logins", false, onDismiss, composer, 54, 4)
                        } else {
                            composer.startReplaceGroup(-61469010)
                        }
                        composer.endReplaceGroup()
                        composer.endReplaceGroup()
                    }
                    // The first endNode() closes the inner chip row node and the second closes the
                    // outer row; dropping either leaves the composer's node stack unbalanced.
                    composer.endNode()
                    composer.endNode()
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
                FillStrip(state, onPick, onDismiss, composer, updateChangedFlags(9))
                return Unit
            }
        }
    }
}
