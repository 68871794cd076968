/*
 * Copies the stored generator's password to the clipboard under the label Password, then clears
 * the holder state. Both classId branches do the same thing.
 */
package com.alvitec.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.app.vault.VaultClipboard

class LiveFillKtLambda15(private val classId: Int) :
    Function0<Unit> {
    lateinit var context: Any
    lateinit var generator: Any
    lateinit var holder: Any

    override fun invoke() {
        when (classId) {
            0 -> {
                // The holder is cleared only after the copy call returns, so it keeps its value if
                // the copy throws.
                VaultClipboard.copy(context as Context, "Password", (generator as GeneratorState).password, true)
                (holder as MutableState<String?>).value = null
            }
            else -> {
                VaultClipboard.copy(context as Context, "Password", (generator as GeneratorState).password, true)
                (holder as MutableState<String?>).value = null
            }
        }
    }


}
