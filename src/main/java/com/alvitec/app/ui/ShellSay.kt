/*
 * Shows a snackbar message at once by dismissing the one currently displayed, then suspends until
 * the new one is dismissed.
 */
package com.alvitec.app.ui

import androidx.compose.material3.SnackbarHostState

// Replaces any snackbar on screen with one showing the text.
suspend fun say(snackbar: SnackbarHostState, text: String) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(text)
}
