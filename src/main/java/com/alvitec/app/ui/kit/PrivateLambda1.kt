/*
 * Shows one note explaining what a reset deletes. It chooses between two fixed texts by
 * keepPasswords, and the texts differ only in whether passwords are deleted or kept.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Explains what a reset deletes; [keepPasswords] tells whether saved passwords stay. */
@Composable
internal fun ResetNotice(keepPasswords: Boolean) {
    // The note uses muted onSurfaceVariant text in the bodyMedium style.
    Text(
        if (keepPasswords)
            "Research, pages, history, memories, settings and sign-ins on sites are deleted from this phone, as on a new account. Passwords stay. You stay signed in to Leafline, and it restarts."
        else
            "Research, pages, history, memories, settings, passwords and sign-ins on sites are deleted from this phone, as on a new account. You stay signed in to Leafline, and it restarts.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
