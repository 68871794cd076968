/*
 * Drives focus and the software keyboard from one flag, then checks after a wait whether an input
 * method actually appeared.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Takes focus and shows the keyboard when [keyboard] is set, else hides it and
 * clears focus. If no keyboard is up after a short wait, [onNoIme] is told.
 */
internal suspend fun keyboardFollowBlock(
    keyboard: Boolean,
    controller: SoftwareKeyboardController?,
    onNoIme: (Boolean) -> Unit,
    focusManager: FocusManager,
    requester: FocusRequester,
    imeNow: MutableState<Boolean>,
) {
    if (!keyboard) {
        // A null controller skips the keyboard call; focus is cleared either way.
        controller?.hide()
        focusManager.clearFocus()
        return
    }
    // A failed focus request is ignored; the keyboard is shown anyway.
    runCatching { requester.requestFocus() }
    controller?.show()
    // If the coroutine is cancelled during this 800 ms wait, the check below never runs and
    // onNoIme is not called.
    delay(800)
    if (!imeNow.value) onNoIme(true)
}
