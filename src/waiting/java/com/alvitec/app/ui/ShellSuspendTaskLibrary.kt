/*
 * The text field gesture body that R8 merged into ShellSuspendTask as kind 1: the cursor handle
 * and selection drags of Compose's legacy text field. They call members the library keeps
 * internal, so this file stays out of the build; the library's text fields run them.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal fun shellSuspendTaskLibrary(kind: Int, scope: CoroutineScope, w: Any?, n: Any?, p: Any?): Any? = when (kind) {
        // w: PointerInputScope, p: TextDragObserver, n: TextFieldSelectionManager.
        1 -> {
            val pointerScope = w as PointerInputScope
            // UNDISPATCHED runs each handler at once in the caller's thread up to its first
            // suspension, so both gestures are listening before invoke returns.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                pointerScope.dragCursorHandle(p as TextDragObserver)
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                pointerScope.dragSelection(n as TextFieldSelectionManager)
            }
            Unit
        }
        else -> null
    }
