/*
 * When invoked, copies the current measurements and flags into the sheet state; canRise becomes
 * true only when a things slot was supplied.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composable

internal class ShellSheetUpdate(
    private val state: ShellSheetState,
    private val screenH: Float,
    private val fullTop: Float,
    private val fixed: Boolean,
    private val things: (@Composable () -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        state.screenH = screenH
        state.fullTop = fullTop
        state.fixed = fixed
        state.canRise = things != null
    }
}
