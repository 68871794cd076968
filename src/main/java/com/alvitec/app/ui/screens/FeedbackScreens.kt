/*
 * The feedback form: a process screen titled Feedback whose list shows the message as it stands
 * (or a prompt while it is blank), the offered screenshot, and the line the message is sent with.
 * Words typed or said in the field go out through onSaid, Send through onSend; the working or note
 * line under the list offers onCancel to stop a change and onRetry on its note, and onShot
 * attaches or detaches the screenshot.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType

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
        // Blank covers empty or whitespace-only text, so a text of "  " also shows the prompt.
        item {
            val blank = state.text.isBlank()
            BodyBlock(
                if (blank) "Say or type what to tell AlviTec's developer. It changes here until you tap Send." else state.text,
                Modifier.padding(top = 8.dp),
                blank,
            )
        }
        // Tapping the screenshot line attaches or detaches it through onShot.
        state.shot?.let { shot -> item { ShotLine(shot, onShot) } }
        // The phone glyph sits in the same 28 dp slot as the list's other leads.
        item {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.padding(start = 16.dp).width(28.dp), contentAlignment = Alignment.Center) {
                    KitGlyph("smartphone", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    state.sentWith,
                    Modifier.weight(1f).padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = KitType.Second,
                )
            }
        }
    }
}
