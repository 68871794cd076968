/*
 * Serves as a LazyListScope content lambda: it implements Function1<Any, Unit> and casts p1 to
 * LazyListScope. Its Any-typed fields change meaning with kind. Kind 0 casts screenState to
 * PasswordItemState, and cardArg and trailingArg to () -> Unit. Any other kind casts screenState
 * to SettingsState, cardArg to ColorScheme and trailingArg to MutableState<Boolean>. A field of
 * the wrong type throws ClassCastException on invoke, and an unset lateinit field throws as well.
 * One field can carry different roles: onRowAction opens a site in kind 0 but toggles an unlock
 * account otherwise.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Fills a lazy list: kind 0 with a password item's details, any other kind with the settings screen.
internal class ScreenListContent(
    private val kind: Int,
) : Function1<Any, Unit> {
    lateinit var screenState: Any
    lateinit var cardArg: Any
    var onAction: (Any) -> Unit = {}
    lateinit var cardState: MutableState<Boolean>
    lateinit var trailingArg: Any
    var onValueChange: (Any) -> Unit = {}
    var onOptionChange: (Any) -> Unit = {}
    var onRowAction: (Any) -> Unit = {}
    lateinit var toggledState: MutableState<Boolean>
    var onEntryAction: (Any) -> Unit = {}

    override fun invoke(p1: Any) {
        when (kind) {
            0 -> {
                val state = screenState as PasswordItemState
                val onLock = cardArg as () -> Unit
                val onCopy = onAction
                val revealState = cardState
                val onCodeCopy = trailingArg as () -> Unit
                val onFieldChange = onValueChange
                val onFieldFocus = onOptionChange
                val onSiteOpen = onRowAction
                // Typed as read-only State because this branch only reads it; HistoryHeader
                // receives the same object.
                val historyExpanded: State<Boolean> = toggledState
                val onHistoryOpen = onEntryAction
                val lazyListScope = p1 as LazyListScope
                run {
                    lazyListScope.item { PasswordHero(state = state, onLock = onLock, onCopy = onCopy, revealState = revealState) }
                    // Read once, so the null checks and the TotpRow lambdas all see the same code.
                    val code = state.code
                    // The code row goes right after the last password or username field,
                    // or ahead of all fields when there is none.
                    val codeIndex = state.fields
                        .indexOfLast { it.id == "password" || it.id == "username" }
                    // For fields [username, password, notes], codeIndex is 1, so the row follows
                    // password. With neither id present, codeIndex is -1 and the row goes first. A
                    // null code adds no row anywhere. The key "code" is added at most once,
                    // because codeIndex is either negative or matches exactly one index.
                    if (codeIndex < 0 && code != null) {
                        lazyListScope.item(key = "code") { TotpRow(code = code, onCodeCopy = onCodeCopy) }
                    }
                    // Field rows are keyed by id, so ids must be unique and must not be "code" or
                    // "dates"; the lazy list rejects a key that is used twice.
                    state.fields.forEachIndexed { index, ui: FieldUi ->
                        lazyListScope.item(key = ui.id) { PasswordItemFieldRow(ui = ui, onFieldChange = onFieldChange, onFieldFocus = onFieldFocus) }
                        if (index == codeIndex && code != null) {
                            lazyListScope.item(key = "code") { TotpRow(code = code, onCodeCopy = onCodeCopy) }
                        }
                    }
                    if (state.sites.isNotEmpty()) {
                        lazyListScope.item { SubHeader("Sites") }
                        // The first site gets the Link icon and the rest get Globe; onSiteOpen
                        // receives the position in state.sites.
                        lazyListScope.items(state.sites.size) { i -> PrRow(icon = if (i == 0) PrIcon.Link else PrIcon.Globe, title = state.sites[i], mono = true, onClick = { onSiteOpen(i) }) }
                    }
                    if (state.history.isNotEmpty()) {
                        lazyListScope.item { HistoryHeader(state = state, historyExpanded = historyExpanded) }
                        // While collapsed, only the header is added.
                        if (historyExpanded.value) {
                            // History rows have no key, so they are identified by position.
                            lazyListScope.items(state.history.size) { i ->
                                HistoryRow(index = i, entry = state.history[i], onHistoryOpen = onHistoryOpen)
                            }
                        }
                    }
                    // The dates item is added only when created is non-null.
                    state.created?.let {
                        lazyListScope.item(key = "dates") {
                            DateStamps(created = it, state = state)
                        }
                    }
                }
            }
            else -> {
                val state = screenState as SettingsState
                val scheme = cardArg as ColorScheme
                // One onAction is shared by the appearance card, the unlock footer, the auto-lock
                // row and the browser status row.
                val onAction = onAction
                val expandedState = cardState
                val selectedState = trailingArg as MutableState<Boolean>
                val onThemeChange = onValueChange
                val onDensityChange = onOptionChange
                val onToggle = onRowAction
                val dialogState = toggledState
                val onReset = onEntryAction
                val lazyListScope = p1 as LazyListScope
                run {
                    lazyListScope.item { SubHeader("Appearance") }
                    lazyListScope.item { AppearanceCard(state = state, onAction = onAction, scheme = scheme, onThemeChange = onThemeChange, expandedState = expandedState, onDensityChange = onDensityChange, dialogState = dialogState) }
                    lazyListScope.item { SubHeader("Unlock") }
                    // The placeholder card appears only when the list is empty; in that case the
                    // items call below adds nothing.
                    if (state.always.isEmpty()) lazyListScope.item { PrCard(unpad=false,pad=14){ Text("No accounts yet. Add one to keep its vault unlocked.", style = TextStyle(fontFamily = PrFont, fontWeight = FontWeight.W400, fontSize = 13.sp, lineHeight = 18.sp, color = PrC.textSoft)) } }
                    // Keyed by account id, so each toggle row stays attached to its account when
                    // the list changes order.
                    lazyListScope.items(state.always.size, key = { i -> state.always[i].id }) { i -> UnlockAccountRow(row = state.always[i], accentHex = state.accentHex, onToggle = onToggle) }
                    // The footer is added even when there are no accounts.
                    lazyListScope.item { PrCard(unpad=false,pad=0){ UnlockBehaviorFooter(state = state, onAction = onAction) } }
                    lazyListScope.item { SubHeader("Auto-lock") }
                    lazyListScope.item { AutoLockRow(state = state, onAction = onAction, onReset = onReset) }
                    lazyListScope.item { BrowserStatusRow(onAction = onAction, state = state, selectedState = selectedState) }
                }
            }
        }
    }
}
