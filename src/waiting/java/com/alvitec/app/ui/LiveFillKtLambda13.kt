/*
 * Passes the stored GeneratorState unchanged through regeneratePassword, for the page's generator
 * (classId 0) or the edit screen's (any other), and publishes the result to the holder state.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState

import com.alvitec.app.ui.screens.GeneratorState

class LiveFillKtLambda13(private val classId: Int) :
    Function0<Unit> {
    lateinit var generator: Any
    lateinit var holder: Any

    override fun invoke() {
        when (classId) {
            0 -> (holder as MutableState<GeneratorState>).value = regeneratePassword(generator as GeneratorState)
            else -> (holder as MutableState<GeneratorState>).value = regeneratePassword(generator as GeneratorState)
        }
    }


}
