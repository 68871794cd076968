/*
 * A pointer handler that runs watchDragUp with the given pullUp value and the onPullUp callback,
 * which may be null.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ShellSheetPullUpHandler(
    private val pullUp: Float,
    private val onPullUp: (() -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Without a callback there is nothing to watch for.
        watchDragUp(pullUp, onPullUp ?: return)
    }
}
