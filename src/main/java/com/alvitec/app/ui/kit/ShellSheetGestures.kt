/*
 * The state argument is untyped: kind 0 needs a ShellSheetState and any other kind a () -> Unit,
 * or the cast throws when detection starts.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap handlers: kind 0 closes the sheet, any other kind runs the given action.
internal class ShellSheetGestures(
    private val kind: Int,
    private val state: Any?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        when (kind) {
            0 -> {
                val sheet = state as ShellSheetState
                // The tap offset is passed along, but listener kind 2 ignores it and shows the
                // Closed stop.
                detectTapGestures(onTap = { ShellSheetListener(2, sheet)(it) })
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val function = state as () -> Unit
                detectTapGestures(onTap = { function() })
            }
        }
    }
}
