/*
 * Draws two feedback list items from one FeedbackState, choosing between them by classId. Case 0
 * shows the message text, or a fixed prompt when the text is blank. Any other value builds a
 * full-width row that holds a phone glyph in a fixed-width box, a spacer, and the sentWith line in
 * the remaining width. Both cases run only when shouldExecute allows, and skip their group
 * otherwise. The row and box are emitted as layout nodes by hand, so each startReusableNode must
 * be closed by its own endNode(), innermost first. FeedbackScreen runs both as its list items.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.BodyBlock
import com.alvitec.app.ui.kit.KitGlyph_zTRkEkM
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LoweredUpdater as Updater
import com.alvitec.app.ui.kit.Text_Nvy7gAk
import com.alvitec.app.ui.kit.`padding_qDBjuR0$default`
import com.alvitec.app.ui.kit.composed
import com.alvitec.app.ui.kit.materializeModifier
import com.alvitec.app.ui.kit.rowMeasurePolicy

internal class FeedbackScreensKtExternalSyntheticLambda4(private val classId: Int) :
    Function3<LazyItemScope, GapComposer, Int, Unit> {
    /**
     * Must be set before invoke runs, because both cases read text or sentWith from it.
     */
    lateinit var state: FeedbackState

    override fun invoke(impl: LazyItemScope, composer: GapComposer, changed: Int) {
        val state = state
        when (classId) {
            0 -> {
                val text = state.text
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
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
                        BodyBlock(
                            "Say or type what to tell AlviTec's developer. It changes here until you tap Send.",
                            `padding_qDBjuR0$default`(companion, 0.0f, 8.0f, 0.0f, 0.0f, 13), true,
                            composer, 438, 0,
                        )
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-1679316507)
                        BodyBlock(
                            text,
                            `padding_qDBjuR0$default`(companion, 0.0f, 8.0f, 0.0f, 0.0f, 13), false,
                            composer, 48, 4,
                        )
                        composer.endReplaceGroup()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // The row fills the width and is at least 48 tall. Mask 11 keeps only the 16.0
                    // end padding.
                    val modifier = `padding_qDBjuR0$default`(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        0.0f, 0.0f, 16.0f, 0.0f, 11,
                    )
                    val vertical = Alignment.CenterVertically
                    // Children are laid out from the start and centered vertically.
                    val policy = rowMeasurePolicy(androidx.compose.foundation.layout.Arrangement.Start, vertical, composer, 48)
                    // These values are read before the node starts and are written into it by the
                    // setters below.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalMap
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
                    val modifier2 = `padding_qDBjuR0$default`(companion, 16.0f, 0.0f, 0.0f, 0.0f, 14).width(28.dp)
                    // Centers the glyph inside the 28-wide box.
                    val policy1 = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val hashCode1 = composer.compositeKeyHashCode.hashCode()
                    val map1 = composer.currentCompositionLocalMap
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
                    val scheme = composed(composer) { MaterialTheme.colorScheme }
                    KitGlyph_zTRkEkM(
                        "smartphone", null,
                        scheme.onSurfaceVariant, 0.0f,
                        false, composer, 6, 26,
                    )
                    // Closes only the box node, so the spacer and text that follow become children
                    // of the still-open row.
                    composer.endNode()
                    composed(composer) { Spacer(companion.width(12.dp)) }
                    val sentWith = state.sentWith
                    // Weight 1 with fill set gives the text all the width left after the box and
                    // spacer. Mask 1 keeps only the 6.0 vertical padding.
                    val modifier4 = LayoutWeightElement(1.0f, true).padding(vertical = 6.dp)
                    val style = KitType.Second
                    Text_Nvy7gAk(
                        sentWith, modifier4,
                        scheme.onSurfaceVariant, 0L, 0L,
                        null, 0L, 0, false, 0, 0, style, composer, 0, 0, 131064,
                    )
                    // Closes the row node; without it the composer's node nesting stays
                    // unbalanced.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
