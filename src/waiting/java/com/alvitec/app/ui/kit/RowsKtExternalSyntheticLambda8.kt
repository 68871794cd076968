/*
 * Runs one stored composable content lambda inside a host chosen by kind: a column layout node, a
 * FlowRow scope, LazySaveableStateHolderProvider, EnsurePrecisionPointerListenersRegistered or
 * ActRow. invoke expects the composer as its first argument and the Int change flags as its
 * second. content must be set before invoke, because every branch dereferences it with !!.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderProvider
import androidx.compose.material3.EnsurePrecisionPointerListenersRegistered
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode

import com.alvitec.app.ui.screens.ActRow

// Wraps captured composable content; [kind] selects the layout or provider it is run in.
class RowsKtExternalSyntheticLambda8(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    @JvmField var content: ComposableLambdaImpl? = null

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val impl = content
        val gapComposer = p1 as GapComposer
        val flags = p2 as Int
        when (kind) {
            0 -> {
                // The second argument is true unless the low two bits of flags equal 2. So flags 3
                // forces the body to run, while flags 2 leaves the choice to the composer, which
                // may fall back to skipToGroupEnd and keep the previous output.
                if (gapComposer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, gapComposer, 0)
                    val hashCode = gapComposer.compositeKeyHashCode.hashCode()
                    val localMap = gapComposer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(gapComposer, Modifier)
                    // Opens a reusable node group. The inserting check creates a fresh LayoutNode
                    // on first composition and reuses the existing node on recomposition, and the
                    // setters below apply to that current node.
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
                    // Content runs between the setters and end(true), so its children are emitted
                    // under this column node; end(true) closes the node group opened above.
                    impl!!.invoke(gapComposer, 0)
                    gapComposer.end(true)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                if (gapComposer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    impl!!.invoke(FlowRowScopeInstance, gapComposer, 6)
                } else {
                    gapComposer.skipToGroupEnd()
                }
                return unit
            }
            2 -> {
                // Kinds 2 and up skip the shouldExecute check and always call their wrapper,
                // passing updateChangedFlags(7) rather than the received flags.
                LazySaveableStateHolderProvider(impl!!, gapComposer, Updater.updateChangedFlags(7))
                return unit
            }
            3 -> {
                EnsurePrecisionPointerListenersRegistered(impl!!, gapComposer, Updater.updateChangedFlags(7))
                return unit
            }
            else -> {
                ActRow(impl!!, gapComposer, Updater.updateChangedFlags(7))
                return unit
            }
        }
    }
}
