/*
 * Wraps the account settings in a Surface and a full-size LazyColumn. accountItems adds the rows
 * and receives the state and both the sign-in and sign-out callbacks unchanged.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Account settings as one scrolling list. */
@Composable
internal fun AccountScreen(state: AccountState, onSignIn: () -> Unit, onSignOut: () -> Unit) {
    Surface {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            accountItems(state, onSignIn, onSignOut)
        }
    }
}
