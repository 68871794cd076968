/*
 * Holds composable content lambdas that each take a composer and a changed bitmask, with classId
 * choosing the body and the two fields supplying its inputs. Ids 0 and 3 draw a symbol, id 1 draws
 * a text cursor handle that may be held in a minimum-size box, and id 2 draws a pull-to-refresh
 * arrow indicator. Both fields must be set before invoke, and target must have the type that the
 * chosen branch casts it to.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.AndroidCursorHandle_androidKt
import androidx.compose.material3.internal.FloatProducer
import androidx.compose.material3.pulltorefresh.PullToRefreshKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.DpSize
import com.alvitec.app.ui.ThemeKt

class RowsLambda1(val classId: Int) : (Any?, Any?) -> Any? {
    /**
     * Holds a String for id 0, a Modifier for id 1, a FloatProducer for id 2 and a MenuItem
     * otherwise.
     */
    var target: Any? = null
    /**
     * Passed as the third argument to Symbol_MBs18nI for ids 0 and 3, read as a packed DpSize for
     * id 1, and passed to the indicator for id 2.
     */
    var packedValue: Long = 0L

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val name = target as String
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The body runs only when shouldExecute agrees, given the low bit of changed and
                // whether its low two bits differ from 2; otherwise the group is skipped, so the
                // earlier output is kept.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    ThemeKt.Symbol_MBs18nI(name, null, packedValue, 0f, composer, 0, 10)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val modifier = target as Modifier
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // 9205357640488583168 is the packed DpSize.Unspecified
                    if (packedValue != 9205357640488583168L) {
                        // Distinct group keys for the two branches let the composer replace the
                        // content when packedValue switches between a specified and an unspecified
                        // size.
                        composer.startReplaceGroup(-1244013944)
                        // Mask 12 marks the last two bounds as defaulted, so only the minimum
                        // width and height come from packedValue.
                        val sizedModifier = SizeKt.`requiredSizeIn_qDBjuR0$default`(
                            modifier,
                            DpSize.getWidth_D9Ej5fM(packedValue),
                            DpSize.getHeight_D9Ej5fM(packedValue),
                            0f,
                            0f,
                            12
                        )
                        val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopCenter, false)
                        val keyHash = composer.compositeKeyHashCode.hashCode()
                        val locals = composer.currentCompositionLocalScope()
                        val materialized = AbsoluteAlignment.materializeModifier(composer, sizedModifier)
                        // The node calls must keep this order: start the reusable node, create it
                        // when inserting or reuse the existing one, set its properties, emit the
                        // cursor handle as its child, then end(true) closes the node before
                        // end(false) closes the replace group.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(LayoutNode.Constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                        Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                        Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                        AndroidCursorHandle_androidKt.DefaultCursorHandle(null, composer, 0, 1)
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1243644858)
                        AndroidCursorHandle_androidKt.DefaultCursorHandle(modifier, composer, 0, 0)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val producer = target as FloatProducer
                val composer = p1 as GapComposer
                // Ignores p2 and passes updateChangedFlags(1) as the changed flags.
                PullToRefreshKt.CircularArrowProgressIndicator_RPmYEkk(producer, packedValue, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            else -> {
                val item = target as MenuItem
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    ThemeKt.Symbol_MBs18nI(item.icon, null, packedValue, 0f, composer, 0, 10)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
