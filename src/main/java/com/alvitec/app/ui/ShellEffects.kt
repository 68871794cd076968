/*
 * Runs the shell's side effects: each command from the wiring's command stream goes to
 * handleAppCommand, a backup file is read and handed to a vault sign-in, and an identity fill from
 * the vault is turned into a result line. Results reach the screen only through the MutableState
 * holders and callbacks the caller passes in. collectCommands suspends for as long as it is
 * collecting the stream.
 */
package com.alvitec.app.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.system.UiEvent
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The effects the shell launches: collecting app commands, importing a backup file, and filling
 * an identity from the vault.
 */

/** Collects the app's commands and handles each one on the shell. */
internal suspend fun CoroutineScope.collectCommands(
    wiring: Wiring, activity: Activity, ctx: Context,
    parts: ShellParts, nav: Navigator,
    scope: CoroutineScope, bar: SnackbarHostState,
    showVaultSignIn: MutableState<Boolean?>, pendingFind: MutableState<String?>,
) = (wiring.appCommands.events as Flow<UiEvent>).collect(
    ShellCollector14().also {
        it.context = ctx; it.activity = activity; it.wiring = wiring; it.scope = scope; it.effectScope = this
        it.snackbar = bar; it.find = pendingFind; it.backup = showVaultSignIn; it.navigator = nav; it.parts = parts
    },
)

/** Fills the focused fields with an identity from the vault and reports the result on the shell. */
internal suspend fun fillIdentity(
    wiring: Wiring, tab: Tab, host: String, source: VaultSource, what: String, focus: FieldFocus,
    showFind: MutableState<LineState?>,
    exportTo: MutableState<String?>, uxIntent: MutableState<String?>,
    pendingFileFill: MutableState<LineState?>,
) {
    // The finally clears exportTo whether the fill succeeds, is refused or throws.
    try {
        // Refusals are told apart by their exact reason text, and the guarded branches must come
        // before the plain Refused branch. If a reason's wording changes, it falls through to the
        // generic error line.
        when (val filled = wiring.filler.fillIdentity(tab, host, source, what, null, focus)) {
            is FillResult.Refused if filled.reason == "Passwords has no details of yours to fill from" -> {
                showFind.value = LineState(filled.reason, "person", "Add them")
                uxIntent.value = "new:identity"
            }
            is FillResult.Refused if filled.reason == "The vault is locked." ->
                report(wiring, showFind, filled)
            is FillResult.Refused -> {
                // Other refusals show as an error result line without the trailing period, so
                // "Form not found." becomes "Form not found".
                pendingFileFill.value = LineState(filled.reason.removeSuffix("."), "error", kind = LineKind.Result)
            }
            is FillResult.Done if filled.made != null -> {
                // When made is set, it replaces uxIntent and the line offers Open.
                showFind.value = LineState("Filled your email · saved as your details in Passwords", "person", "Open")
                uxIntent.value = filled.made
            }
            is FillResult.Done -> pendingFileFill.value = LineState(
                text = filledLine(filled, wiring), icon = "person", kind = LineKind.Result,
            )
        }
    } finally { exportTo.value = null }
}

/** A filled vault login's result line. */
private fun filledLine(filled: FillResult.Done, wiring: Wiring): String {
    // The people it filled, named from their vault entries.
    val names = filled.items
        .mapNotNull { item -> wiring.vault.item(item)?.let { SignInLine.who(it) } }

    // Items the vault no longer resolves are dropped. If none resolve, the said labels are
    // lowercased, so ["Email", "Name"] gives "Filled email, name · not sent".
    return if (names.isEmpty()) "Filled ${filled.said.joinToString(", ") { it.lowercase() }} · not sent"
    else "Filled ${filledWhat(filled.slots)} from ${names.joinToString(", ")} · not sent"
}
