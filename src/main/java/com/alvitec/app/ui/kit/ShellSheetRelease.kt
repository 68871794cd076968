/*
 * Forwards a fling's velocity to the state's release and suspends until that call returns.
 */
package com.alvitec.app.ui.kit

internal class ShellSheetRelease(private val state: ShellSheetState) {
    suspend operator fun invoke(velocity: Float) {
        state.release(velocity)
    }
}
