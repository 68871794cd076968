/*
 * Undoes a screen-privacy setting when a composition effect is disposed. The kind given at
 * construction picks the target: kind 0 hides the screen reader through Wiring, and any other kind
 * clears FLAG_SECURE on a nullable Window. The caller fills wiring and secret first, and nothing
 * happens while secret is false.
 */
package com.alvitec.app.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.alvitec.app.Wiring

internal class ShellSecretDispose(
    private val kind: Int,
) : DisposableEffectResult {
    var wiring: Any? = null
    var secret: Boolean = false
    override fun dispose() {
        when (kind) {
            0 -> if (secret) (wiring as Wiring).screenReader.hide(false)
            else -> if (secret) (wiring as Window?)?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
