/*
 * Draws two feedback list items from one FeedbackState, choosing between them by classId. Case 0
 * shows the message text, or a fixed prompt when the text is blank. Any other value builds a
 * full-width row that holds a phone glyph in a fixed-width box, a spacer, and the sentWith line in
 * the remaining width. Both cases run only when shouldExecute allows, and skip their group
 * otherwise. The row and box are emitted as layout nodes by hand, so each startReusableNode must
 * be closed by its own end(true), innermost first.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import com.alvitec.app.ui.kit.ColumnsKt
import com.alvitec.app.ui.kit.KitType

internal class FeedbackScreensKtExternalSyntheticLambda4(private val classId: Int) :
    Function3<LazyItemScopeImpl, GapComposer, Int, Unit> {
    /**
     * Must be set before invoke runs, because both cases read text or sentWith from it.
     */
    lateinit var state: FeedbackState

    override fun invoke(impl: LazyItemScopeImpl, composer: GapComposer, changed: Int) {
        val state = state
        when (classId) {
            0 -> {
                val text = state.text
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Blank covers empty or whitespace-only text, so a text of "  " also shows the
                    // prompt.
                    val blank = text.isBlank()
                    val companion = Modifier
                    if (blank) {
                        // Each branch opens a replace group with its own key and closes it with
                        // end(false), so switching between prompt and text replaces the group's
                        // content instead of mixing the two.
                        composer.startReplaceGroup(-1679321474)
                        // Default mask 13 keeps only the 8.0 top padding, and the other sides fall
                        // back to their defaults, the same as in the text branch.
                        PressMenuKt.BodyBlock(
                            "Say or type what to tell AlviTec's developer. It changes here until you tap Send.",
                            OffsetKt.`padding_qDBjuR0$default`(companion, 0.0f, 8.0f, 0.0f, 0.0f, 13), true,
                            composer, 438, 0,
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1679316507)
                        PressMenuKt.BodyBlock(
                            text,
                            OffsetKt.`padding_qDBjuR0$default`(companion, 0.0f, 8.0f, 0.0f, 0.0f, 13), false,
                            composer, 48, 4,
                        )
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The row fills the width and is at least 48 tall. Mask 11 keeps only the 16.0
                    // end padding.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(
                        SizeKt.`heightIn_VpY3zN4$default`(SizeKt.FillWholeMaxWidth, 48.0f, 0.0f, 2),
                        0.0f, 0.0f, 16.0f, 0.0f, 11,
                    )
                    val vertical = Alignment.CenterVertically
                    // Children are laid out from the start and centered vertically.
                    val policy = RowKt.rowMeasurePolicy(OffsetKt.Start, vertical, composer, 48)
                    // These values are read before the node starts and are written into it by the
                    // setters below.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // Row node
                    composer.startReusableNode()
                    val inserting = composer.inserting
                    val constructor = LayoutNode.Constructor
                    // On first composition a new LayoutNode is created, and on recomposition the
                    // existing node is reused.
                    if (inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater.set_impl(composer, policy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, map, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.set_impl(composer, hashCode, setKeyHash)
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.SetModifier
                    // The modifier is set last, after reconcile_impl, and the box below follows
                    // the same order.
                    Updater.set_impl(composer, modifier1, setModifier)
                    val companion = Modifier
                    // Mask 14 keeps only the 16.0 start padding, so the box sits 16 in from the
                    // row's start and is 28 wide.
                    val modifier2 = SizeKt.width_3ABfNKs(
                        OffsetKt.`padding_qDBjuR0$default`(companion, 16.0f, 0.0f, 0.0f, 0.0f, 14), 28.0f,
                    )
                    // Centers the glyph inside the 28-wide box.
                    val policy1 = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val hashCode1 = composer.compositeKeyHashCode.hashCode()
                    val map1 = composer.currentCompositionLocalScope()
                    val modifier3 = AbsoluteAlignment.materializeModifier(composer, modifier2)
                    // Box node holding the glyph
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy1, setMeasurePolicy)
                    Updater.set_impl(composer, map1, setLocals)
                    Updater.set_impl(composer, hashCode1, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier3, setModifier)
                    // The glyph and the text both take onSurfaceVariant from the current
                    // MaterialTheme, so they follow theme changes.
                    val local = MaterialThemeKt._localMaterialTheme
                    ColumnsKt.KitGlyph_zTRkEkM(
                        "smartphone", null,
                        (composer.consume(local) as MaterialTheme.Values).colorScheme.onSurfaceVariant, 0.0f,
                        false, composer, 6, 26,
                    )
                    // Closes only the box node, so the spacer and text that follow become children
                    // of the still-open row.
                    composer.end(true)
                    OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(companion, 12.0f))
                    val sentWith = state.sentWith
                    // Weight 1 with fill set gives the text all the width left after the box and
                    // spacer. Mask 1 keeps only the 6.0 vertical padding.
                    val modifier4 = OffsetKt.`padding_VpY3zN4$default`(LayoutWeightElement(1.0f, true), 0.0f, 6.0f, 1)
                    val style = KitType.Second
                    TextKt.Text_Nvy7gAk(
                        sentWith, modifier4,
                        (composer.consume(local) as MaterialTheme.Values).colorScheme.onSurfaceVariant, 0L, 0L,
                        null, 0L, 0, false, 0, 0, style, composer, 0, 0, 131064,
                    )
                    // Closes the row node; without it the composer's node nesting stays
                    // unbalanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
