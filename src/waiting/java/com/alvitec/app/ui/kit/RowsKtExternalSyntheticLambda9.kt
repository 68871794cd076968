/*
 * Emits a horizontal layout node, arranged from the start and centered vertically, and runs the
 * stored three-argument content in RowScopeInstance inside it. Kinds 0 and 2 build the node the
 * same way. Kind 1 builds no node itself: it delegates to a new kind-2 instance that shares the
 * same content, so the content is laid out while the provided local is in effect. content must be
 * set before invoke, because the !! calls throw on null.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode

// Lays out captured row content; kind 1 first provides LocalEndUnder = true, then lays it out as kind 2.
class RowsKtExternalSyntheticLambda9(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The content receives the row scope, the composer and a flags Int, in that order, as the
     * invoke calls below show.
     */
    @JvmField var content: Function3<Any?, Any?, Any?, Any?>? = null

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val rowContent = content
        val gapComposer = p1 as GapComposer
        val flags = p2 as Int
        when (kind) {
            0 -> {
                // Same skip rule as the other kinds: the body runs when the low two bits of flags
                // are not 2, and otherwise skipToGroupEnd keeps the previously emitted row.
                if (gapComposer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val policy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, gapComposer, 48)
                    val hashCode = gapComposer.compositeKeyHashCode.hashCode()
                    val localMap = gapComposer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(gapComposer, Modifier)
                    // The node must be started before the setters. A new LayoutNode is created
                    // only while inserting, and on recomposition the existing node is reused, so
                    // the measure policy, locals, key hash and modifier are applied to the right
                    // node before children are added.
                    gapComposer.startReusableNode()
                    if (gapComposer.inserting) {
                        gapComposer.createNode(LayoutNode.Constructor)
                    } else {
                        gapComposer.useNode()
                    }
                    Updater.set_impl(gapComposer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(gapComposer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(gapComposer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(gapComposer)
                    Updater.set_impl(gapComposer, modifier, ComposeUiNode.SetModifier)
                    rowContent!!.invoke(RowScopeInstance, gapComposer, 6)
                    gapComposer.end(true)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                if (gapComposer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val value = LocalEndUnder provides true
                    // A fresh inner instance is built each time this runs, but
                    // rememberComposableLambda stores the lambda under the fixed key given here,
                    // so the provider receives a remembered composable whose block is updated to
                    // the new instance.
                    val inner = RowsKtExternalSyntheticLambda9(2)
                    inner.content = rowContent
                    Updater.CompositionLocalProvider(value, rememberComposableLambda(-57030069, inner, gapComposer), gapComposer, 56)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // Kind 2, and any kind besides 0 and 1, takes this branch; its body matches kind
                // 0.
                if (gapComposer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val policy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, gapComposer, 48)
                    val hashCode = gapComposer.compositeKeyHashCode.hashCode()
                    val localMap = gapComposer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(gapComposer, Modifier)
                    gapComposer.startReusableNode()
                    if (gapComposer.inserting) {
                        gapComposer.createNode(LayoutNode.Constructor)
                    } else {
                        gapComposer.useNode()
                    }
                    Updater.set_impl(gapComposer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(gapComposer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(gapComposer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(gapComposer)
                    Updater.set_impl(gapComposer, modifier, ComposeUiNode.SetModifier)
                    // Children emitted by the content attach to the node opened above, and
                    // end(true) then closes that node group.
                    rowContent!!.invoke(RowScopeInstance, gapComposer, 6)
                    gapComposer.end(true)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
