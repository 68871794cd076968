/*
 * The feedback form: a process screen titled Feedback whose list shows the message as it stands
 * (or a prompt while it is blank), the offered screenshot, and the line the message is sent with.
 * Words typed or said in the field go out through onSaid, Send through onSend; the working or note
 * line under the list offers onCancel to stop a change and onRetry on its note, and onShot
 * attaches or detaches the screenshot.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer

/** The feedback form for one draft, drawn from [state]. */
@Composable
fun FeedbackScreen(
    state: FeedbackState,
    onBack: () -> Unit,
    onSaid: (String) -> Unit,
    onSend: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onShot: () -> Unit = {},
) {
    ProcessScreen(
        "Feedback",
        onBack,
        onSaid,
        state.apply,
        onSend,
        line = state.line,
        onStop = onCancel,
        onNoteAction = onRetry,
        actions = emptyList(),
    ) {
        // The items: the message (or its prompt), the screenshot, the line it is sent with.
        item("text") { FeedbackScreensKtExternalSyntheticLambda4(0).also { it.state = state }(this, currentComposer as GapComposer, 0) }
        // Tapping the screenshot line attaches or detaches it through onShot.
        state.shot?.let { shot -> item("shot") { ShotLine(shot, onShot) } }
        item("with") { FeedbackScreensKtExternalSyntheticLambda4(1).also { it.state = state }(this, currentComposer as GapComposer, 0) }
    }
}
