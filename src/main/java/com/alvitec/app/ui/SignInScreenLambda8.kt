/*
 * Provides composable bodies with no arguments, chosen by classId, and all of them read the
 * shared state field. One is a label with fallback text. The last is a column with a masked,
 * single-line password field bound to state. Kinds 1 and 2, Compose's chip and dialog bodies that
 * R8 merged in, stand in SignInScreenLambda8Library.kt. state must hold the type the chosen branch
 * casts to, or a ClassCastException is thrown.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation

/* synthetic Compose lambda */ class SignInScreenLambda8(private val classId: Int) : @Composable () -> Unit {
    lateinit var state: MutableState<*>
    
    // classId selects which merged lambda body runs
    @Composable
    override operator fun invoke() {
        when (classId) {
            // A null state shows the default invite-code prompt, while any String is shown as it
            // is.
            0 -> Text((state.value as String?) ?: "The code from your Quillbox invite")
            else -> Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "A file Bitwarden can import. A password encrypts it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The masking changes only what is drawn, and state still holds the typed password as
            // plain text.
            OutlinedTextField(
                value = state.value as String,
                onValueChange = { (state as MutableState<String>).value = it },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("Password") },
            )
        }
        }
    }
}
