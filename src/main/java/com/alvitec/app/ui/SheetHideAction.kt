/*
 * Clears the shared state by setting it to null when invoked as a plain function.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState

/**
 * Hide: sets the state to null.
 */
internal class SheetHideAction(private val directDelegate: MutableState<Any?>) : () -> Unit {
    override fun invoke() { directDelegate.value = null }
}
