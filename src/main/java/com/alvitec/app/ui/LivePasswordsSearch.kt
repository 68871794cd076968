/*
 * The passwords search screen that the shell shows on the passwords list's search page: the vault
 * picker over the typed query, which opens the item found; with an empty vault its action opens
 * the password import.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring

/** Searches the passwords from [query]; a picked item goes to [onFound] by its id. */
@Composable
fun PasswordSearch(
    wiring: Wiring,
    query: MutableState<String>,
    importing: MutableState<Boolean>,
    onFound: (String) -> Unit,
    onBack: () -> Unit,
) {
    LivePicker(wiring, { onFound(it.id) }, onBack, initialQuery = query.value, onSettings = { importing.value = true })
}
