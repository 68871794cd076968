/*
 * Builds action buttons that record the click with the role "button", then run two callbacks in a
 * fixed order.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Closes before acting. remember keeps one click handler until any of the four inputs changes.
 */
internal fun textActionButton(
    onAction: () -> Unit,
    record: (String, String) -> Unit,
    label: String,
    onClose: () -> Unit
): @Composable () -> Unit = {
    val onClick = remember(record, label, onClose, onAction) {
        {
            record(label, "button")
            onClose()
            onAction()
        }
    }
    TextButton(onClick = onClick) { Text(label) }
}

/**
 * Acts before closing, the reverse of textActionButton's order.
 */
internal fun filledActionButton(
    onAction: () -> Unit,
    record: (String, String) -> Unit,
    label: String,
    onClose: () -> Unit
): @Composable () -> Unit = {
    val onClick = remember(record, label, onAction, onClose) {
        {
            record(label, "button")
            onAction()
            onClose()
        }
    }
    Button(onClick = onClick) { Text(label) }
}
