/*
 * A zero-argument callback whose classId picks one of four actions, each driven by target and
 * flag. It can set the status bar icon appearance for a view's window, run a function only when
 * flag is set, signal a stylus handwriting trigger only when flag is set, or store flag in a
 * state (the text input library's stylus trigger, R8 merged in as id 2, stands in
 * RootLambda22Library.kt, out of the build). The caller assigns both fields before invoke. The type target must have depends on
 * classId, and a mismatch throws ClassCastException.
 */
package com.alvitec.app.ui

import androidx.core.view.WindowCompat
import android.app.Activity
import android.view.View
import androidx.compose.runtime.MutableState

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
                        // WindowCompat picks the controller that suits the API level.
                        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = flag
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
            else -> {
                val state = target as MutableState<Any?>
                state.value = flag
                return Unit
            }
        }
    }
}
