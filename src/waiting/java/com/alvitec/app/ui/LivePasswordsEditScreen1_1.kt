/*
 * Suspend blocks that clear a temporary message after a fixed pause, with classId choosing the
 * state type and the delay. Each helper returns at once if its state is already null. Otherwise it
 * waits and then sets the state to null, so if the coroutine is cancelled during the delay, the
 * message stays on screen.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.vault.SignInLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LivePasswordsEditScreen1_1(
    val line: MutableState<*>,
    val classId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> clearLineAfter4000(line as MutableState<LineState?>)
            1 -> clearEndedNotice(line as MutableState<SignInLine.Ended?>)
            2 -> clearTextAfter6000(line as MutableState<String?>)
            3 -> clearLineAfter4000Again(line as MutableState<LineState?>)
            else -> clearTextAfter2500(line as MutableState<String?>)
        }
    }
}

private suspend fun clearLineAfter4000(value: MutableState<LineState?>) {
    value.value ?: return
    delay(4000L)
    // Clears the state after the wait even if a newer message has replaced it in the meantime.
    value.value = null
}

private suspend fun clearEndedNotice(value: MutableState<SignInLine.Ended?>) {
    val notice = value.value ?: return
    // Only an Ended value whose notice flag is true is cleared, after 6 seconds, and any other
    // value is left as it is.
    if (!notice.notice) return
    delay(6000L)
    value.value = null
}

private suspend fun clearTextAfter6000(value: MutableState<String?>) {
    value.value ?: return
    delay(6000L)
    value.value = null
}

private suspend fun clearLineAfter4000Again(value: MutableState<LineState?>) {
    value.value ?: return
    delay(4000L)
    value.value = null
}

/**
 * The shortest pause: a text shown at 0 s is cleared at 2.5 s.
 */
private suspend fun clearTextAfter2500(value: MutableState<String?>) {
    value.value ?: return
    delay(2500L)
    value.value = null
}
