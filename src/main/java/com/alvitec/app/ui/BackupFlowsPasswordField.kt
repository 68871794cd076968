/*
 * The body of the passwords export dialog: what the file is, and a masked password field whose
 * text encrypts the export when one is typed.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** The export dialog's text and the [password] field it reads when confirmed. */
@Composable
fun PasswordExportField(password: MutableState<String>) {
    Column {
        Text(
            "A file Bitwarden can import. A password encrypts it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The masking changes only what is drawn; the state holds the typed password as plain text.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            label = { Text("Password") },
        )
    }
}
