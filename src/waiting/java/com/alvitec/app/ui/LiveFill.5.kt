/*
 * Shows a searchable list of vault items and reports the one the user picks through onSelect, with
 * the search field below the list. The results are recomputed whenever the vault's change stream
 * emits, the query changes or the site changes. While the screen is shown, wiring.pinned is false,
 * and it is set back to true when the screen leaves composition. Submitting the field picks the
 * top result.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.AskField
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.search

@Composable
fun LivePicker(
    wiring: Wiring,
    onSelect: (ItemMeta) -> Unit,
    onBack: () -> Unit,
    site: String? = null,
    initialQuery: String = "",
    onSettings: () -> Unit,
) {
    val vault = wiring.vault
    SecureWindow()
    // rememberSaveable keeps the typed query across recreation, so initialQuery is used only the
    // first time.
    val query = rememberSaveable { mutableStateOf(initialQuery) }
    val changes by vault.changes.collectAsStateWithLifecycle()
    // Logins saved for the current site come first, then the remaining matches.
    val results = remember(changes, query.value, site) {
        val matched = search(vault, query.value)
        // With a null site the scoped set is empty, so the results keep the search order; only
        // items of kind Login count as scoped.
        val scoped = site?.let { s ->
            vault.forSites(listOf(s)).filter { it.kind == Kind.Login }.map { it.id }.toSet()
        } ?: emptySet()
        (matched.filter { it.id in scoped } + matched.filter { it.id !in scoped }).take(50)
    }
    val focus = remember { FocusRequester() }
    // Any exception from the focus request is swallowed, so a failed request only leaves the field
    // unfocused.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (_: Exception) {
        }
    }
    DisposableEffect(Unit) {
        wiring.pinned = false
        onDispose { wiring.pinned = true }
    }
    BackHandler {
        onBack()
    }
    // This tests the whole vault, not the results, so a query with no matches shows an empty list
    // instead of the prompt.
    val empty = remember(changes) { vault.items().isEmpty() }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .statusBarsPadding().imePadding().navigationBarsPadding(),
    ) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (empty) {
                item {
                    CenterEmpty(
                        "No logins yet.", "Save one first, then fill it here.",
                        action = "Add a password", onAction = onSettings,
                    )
                }
            } else {
                // Keying rows by id lets Compose keep each row's identity when scoped items move
                // to the top.
                items(results, key = { it.id }) { meta ->
                    ItemRow(meta) { onSelect(meta) }
                }
            }
        }
        AskField(
            query.value, { query.value = it; }, Modifier.padding(vertical = 12.dp),
            placeholder = "Search passwords", focus = focus,
            onSubmit = { results.firstOrNull()?.let(onSelect) },
        )
    }
}
