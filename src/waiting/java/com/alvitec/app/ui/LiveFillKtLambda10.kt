/*
 * Applies one changed setting to a copy of the stored GeneratorState and stores the result in the
 * holder state. Every branch passes the copy through regeneratePassword: 0 to 2 for the page's
 * generator, the others for the edit screen's.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState

import com.alvitec.app.ui.screens.GeneratorState

class LiveFillKtLambda10(private val classId: Int) :
    Function1<Any?, Unit> {
    lateinit var generator: Any
    lateinit var holder: Any

    override fun invoke(p1: Any?) {
        when (classId) {
            // p1 must be an Int for the length branches and a Boolean for the digits and symbols
            // branches, or the cast throws.
            0 -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(length = p1 as Int))
            1 -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(digits = p1 as Boolean))
            2 -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(symbols = p1 as Boolean))
            3 -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(length = p1 as Int))
            4 -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(digits = p1 as Boolean))
            else -> (holder as MutableState<GeneratorState>).value = regeneratePassword((generator as GeneratorState).copy(symbols = p1 as Boolean))
        }
    }


}
