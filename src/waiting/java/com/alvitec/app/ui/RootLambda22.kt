/*
 * A zero-argument callback whose classId picks one of four actions, each driven by target and
 * flag. It can set the status bar icon appearance for a view's window, run a function only when
 * flag is set, signal a stylus handwriting trigger only when flag is set, or store flag in a
 * state. The caller assigns both fields before invoke. The type target must have depends on
 * classId, and a mismatch throws ClassCastException.
 */
package com.alvitec.app.ui

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.`Fragment$2`
import com.alvitec.app.qa.QaQueueDb
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class RootLambda22(
    private val classId: Int,
) : Function0<Any?> {
    var target: Any? = null

    var flag: Boolean = false

    public override fun invoke(): Any? {
        when(classId) {
            0 -> {
                val view = target as View
                // If the view's context is not an Activity, or the Activity has no window, the
                // status bars are left as they are and Unit is still returned.
                val activity = view.context as? Activity
                if (activity != null) {
                    val window = activity.window
                    if (window != null) {
                        val viewCompat = `Fragment$2`(view)
                        // On API 35 and above the Impl35 controller is used, and older versions go
                        // through QaQueueDb; both wrap the same window and view.
                        val controller = if (Build.VERSION.SDK_INT >= 35) {
                            WindowInsetsControllerCompat.Impl35(window, viewCompat)
                        } else {
                            QaQueueDb(window, viewCompat)
                        }
                        controller.setAppearanceLightStatusBars(flag)
                    }
                }
                return Unit
            }
            1 -> {
                val function = target as Function0<Unit>
                if (flag) {
                    function.invoke()
                }
                return Unit
            }
            2 -> {
                val adapter = target as AndroidLegacyPlatformTextInputServiceAdapter
                if (flag) {
                    // the trigger flow is created lazily on first use
                    var trigger = adapter.backingStylusHandwritingTrigger
                    if (trigger == null) {
                        // With no replay, an extra buffer of two and DROP_LATEST, tryEmit never
                        // suspends, and new signals are discarded once two are already waiting.
                        trigger = MutableSharedFlow(0, 2, BufferOverflow.DROP_LATEST)
                        adapter.backingStylusHandwritingTrigger = trigger
                    }
                    trigger.tryEmit(Unit)
                }
                return Unit
            }
            else -> {
                val state = target as MutableState<Any?>
                state.value = flag
                return Unit
            }
        }
    }
}
