/*
 * Restarts a composable with the arguments it was first called with. The four untyped slots and
 * the flag bits are captured, and each class id casts them to the parameter types of one
 * composable: a line slot, dialogs, an embedded Android view, the edit screen or the security
 * warning. Because the slots are untyped, a value stored in the wrong slot fails only when invoke
 * casts it, with a ClassCastException. Every case passes the composer taken from the first
 * argument.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.AlertDialogKt
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.material3.internal.ShapeUtilKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView_androidKt
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.LifecycleOwner
import com.alvitec.app.Wiring
import com.alvitec.app.ui.EditScreen
import com.alvitec.app.ui.screens.SecurityWarning
import com.alvitec.app.ui.screens.WarningState
import com.alvitec.core.vault.Kind
import io.ktor.http.URLUtilsKt

/**
 * Recomposition callbacks that re-invoke a composable with four captured arguments and the
 * captured [flag] bits, picked by [classId].
 */
class SurfacesLambda40(val classId: Int) : (Any?, Any?) -> Any {
    /**
     * These are generic slots whose meaning depends on classId. For id 1 the dismiss callback sits
     * in second and the modifier in first, so slot order does not always follow parameter order.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null
    /**
     * Bits forwarded to the restarted composable; most cases OR in 1 before calling
     * updateChangedFlags.
     */
    var flag: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (this.classId) {
            0 -> {
                val state = first as LineState
                val onInvoke = second as () -> Unit
                val onNext = third as () -> Unit
                val onShare = fourth as () -> Unit
                val flags = flag
                val composer = p1 as GapComposer
                // Unlike the other cases, this one passes updateChangedFlags(1) and forwards flag
                // unchanged as a separate final argument.
                LineSlot(state, onInvoke, onNext, onShare, composer, Updater.updateChangedFlags(1), flags)
                return Unit
            }
            1 -> {
                val onDismissRequest = second as () -> Unit
                val modifier = first as Modifier
                val properties = third as DialogProperties
                val content = fourth as ComposableLambdaImpl
                val flags = flag
                val composer = p1 as GapComposer
                AlertDialogKt.BasicAlertDialog(
                    onDismissRequest,
                    modifier,
                    properties,
                    content,
                    composer,
                    Updater.updateChangedFlags(flags or 1)
                )
                return Unit
            }
            2 -> {
                val tooltipState = first as TooltipStateImpl
                val anchorScope = second as MutableState<*>
                val modifier = third as Modifier
                val content = fourth as ComposableLambdaImpl
                val flags = flag
                val composer = p1 as GapComposer
                ShapeUtilKt.WrappedAnchor(
                    tooltipState,
                    anchorScope,
                    modifier,
                    content,
                    composer,
                    Updater.updateChangedFlags(flags or 1)
                )
                return Unit
            }
            3 -> {
                val content = first as ComposableLambdaImpl
                val arg1 = second
                val arg2 = third
                val arg3 = fourth
                val flags = flag
                val composer = p1 as GapComposer
                // Here 1 is ORed in after updateChangedFlags rather than before, and the three
                // captured values go straight to the stored composable lambda.
                content.invoke(arg1, arg2, arg3, composer, Updater.updateChangedFlags(flags) or 1)
                return Unit
            }
            4 -> {
                val factory = first as (Any?) -> Any?
                val modifier = second as Modifier
                val update = third as (Any?) -> Unit
                val onReset = fourth as (Any?) -> Unit
                val flags = flag
                val composer = p1 as GapComposer
                // factory builds the view, update applies state to it and onReset is its reset
                // callback; all three are cast to untyped one-argument functions.
                AndroidView_androidKt.AndroidView(
                    factory,
                    modifier,
                    update,
                    onReset,
                    composer,
                    Updater.updateChangedFlags(flags or 1)
                )
                return Unit
            }
            5 -> {
                val key1 = first as Boolean
                val key2 = second
                val lifecycleOwner = third as LifecycleOwner
                val onStopOrDispose = fourth as (Any?) -> Any?
                val flags = flag
                val composer = p1 as GapComposer
                // key1 is cast to Boolean, so storing any other type in first fails here.
                URLUtilsKt.LifecycleStartEffect(
                    key1,
                    key2,
                    lifecycleOwner,
                    onStopOrDispose,
                    composer,
                    Updater.updateChangedFlags(flags or 1)
                )
                return Unit
            }
            6 -> {
                val wiring = first as Wiring
                val kind = second as Kind
                val itemId = third as String
                val nav = fourth as (String) -> Unit
                val flags = flag
                val composer = p1 as GapComposer
                // itemId must be a String, and nav takes a route string.
                EditScreen(wiring, kind, itemId, nav, composer, Updater.updateChangedFlags(flags or 1))
                return Unit
            }
            7 -> {
                val primary = first as String
                val secondary = second as String
                val style = third as TextStyle
                val modifier = fourth as Modifier
                val flags = flag
                val composer = p1 as GapComposer
                // primary and secondary are cast to non-null String, so a null in either slot
                // fails the cast.
                TwoLines(primary, secondary, style, modifier, composer, Updater.updateChangedFlags(flags or 1))
                return Unit
            }
            else -> {
                val state = first as WarningState
                val onToggleControl = second as () -> Unit
                val onHome = third as () -> Unit
                val onBrowserMode = fourth as () -> Unit
                val flags = flag
                val composer = p1 as GapComposer
                // Any class id outside 0 to 7 lands here, so such an id shows the security warning
                // with whatever the slots hold.
                SecurityWarning(
                    state,
                    onToggleControl,
                    onHome,
                    onBrowserMode,
                    composer,
                    Updater.updateChangedFlags(flags or 1)
                )
                return Unit
            }
        }
    }
}
