/*
 * Provides two disposable-effect callbacks that put FLAG_SECURE on the activity window while the
 * effect is in composition. With no activity or window, both do nothing.
 */
package com.alvitec.app.ui

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_SECURE

import androidx.compose.runtime.DisposableEffectScope

// Marks the window secure unless it already was; only a flag set here is cleared on dispose
class SecureWindowEffect(
    private val activity: Activity?,
) : Function1<Any?, Any?> {
    override fun invoke(a: Any?): Any? {
        val scope = a as DisposableEffectScope
        val window = activity?.window
        // True only when a window exists and lacks FLAG_SECURE. This one value decides both the
        // add now and the clear on dispose.
        val secureNow =
            window != null && (window.attributes.flags and FLAG_SECURE) == 0
        if (secureNow) window.addFlags(FLAG_SECURE)
        return scope.onDispose {
            if (secureNow)
                window.clearFlags(FLAG_SECURE)
        }
    }
}

// Marks the window secure for as long as the effect lives
class SecureWindowEffect2(
    private val activity: Activity?,
) : Function1<Any?, Any?> {
    override fun invoke(a: Any?): Any? {
        val scope = a as DisposableEffectScope
        activity?.window?.addFlags(FLAG_SECURE)
        // Clears the flag on dispose even if it was set before this effect ran.
        return scope.onDispose {
            activity?.window?.clearFlags(FLAG_SECURE)
        }
    }
}
