/*
 * Runs one of several suspend bodies, chosen by kind. On entry it casts the untyped fields w, n, p
 * and extra to the types listed above each branch, so callers must fill them in that order or the
 * cast throws. The result is Any?: Unit for most branches, a success Boolean for the two file
 * writes, and whatever batch returns for the proposal branch. Shared state lives outside the
 * class: the Navigator stack, the tabs of the browser in Wiring, and the caller's BooleanArray
 * flag, which keeps its value between invocations.
 */
package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.Writer
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.OrganizeWork
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Coroutine bodies of the Shell. The captured values are fields.
 * One flat file, `when (kind)` the variant.
 */
internal class ShellSuspendTask(private val kind: Int, private val w: Any? = null,
                                private val n: Any? = null, private val p: Any? = null,
                                private val extra: Any? = null) {

    suspend operator fun invoke(scope: CoroutineScope): Any? = when (kind) {

        // extra: At? (the top entry), n: Navigator, w: Wiring, p: ShellParts.
        0 -> {
            val navigator = n as Navigator
            val parts = p as ShellParts
            with((w as Wiring).browser) {
                val back = extra as At?
                if (back == null && shown.value == null) {
                    // Nothing shown: the latest of a user tab and an open written page.
                    val lastTab = tabs.value.firstOrNull { it.opener == Opener.User && !it.private }
                    val lastPage = (parts.written as Writer).pages.value.firstOrNull { it.open }
                    // A written page wins only when it is strictly newer; with equal times, such
                    // as usedAt 100 and lastUsed 100, the tab is shown instead.
                    if (lastPage != null && (lastTab == null || lastPage.usedAt > lastTab.lastUsed)) navigator.go(At(Screen.Written, lastPage.id))
                    else if (lastTab != null) show(lastTab)
                    else parts.sheet.open(false)             // nothing open yet → open the sheet
                } else if (back?.screen == Screen.Page && shown.value == null) {
                    // A page entry with nothing shown: show its tab, else step back.
                    back.key?.let { tab(it)?.let { t -> show(t); return@with } }
                    // Reached only when the entry has no key or its tab no longer exists, because
                    // return@with skips this after a tab is shown.
                    navigator.back()
                }
                // Everything else stays put.
            }
        }

        // w: Context, n: Map<*, *>, p: Uri.
        2 -> runCatching {
            (w as Context).contentResolver.openOutputStream(p as Uri, "wt")!!.use { zip(n as Map<String, String>, it) }
        }.isSuccess

        // w: Context, n: String (the text), p: Uri.
        3 -> runCatching {
            (w as Context).contentResolver.openOutputStream(p as Uri, "wt")!!.use { it.write((n as String).encodeToByteArray()) }
        }.isSuccess

        // extra: String?, n: MutableState<String>, w: Tab, p: () -> Unit.
        4 -> {
            (extra as String?)?.let { word ->
                (n as MutableState<String>).value = word
                (w as Tab).find(word)
                (p as () -> Unit).invoke()
            }
            // A null word leaves the query, the tab's search and the callback untouched.
            Unit
        }

        // n: MutableState<Boolean>, p: MutableState<List<Tab>>,
        // w: Wiring, extra: BooleanArray (the flag).
        5 -> {
            val tabs = (p as MutableState<List<Tab>>).value
            // The flag in extra[0] survives between calls, so the session ends only on the
            // transition. One call with a user private tab sets the flag, the next call without
            // one clears it and ends the session, and a later call still without one does nothing.
            val hasUserPrivate = tabs.any { it.private && it.opener == Opener.User }
            when {
                // Off → clear the flag.
                !(n as MutableState<Boolean>).value -> (extra as BooleanArray)[0] = false
                // A user private tab is open → set the flag.
                hasUserPrivate -> (extra as BooleanArray)[0] = true
                // The last user private tab is gone → clear the flag, end the private session.
                (extra as BooleanArray)[0] -> {
                    extra[0] = false
                    (w as Wiring).privateSession.end()
                }
            }
            Unit
        }

        // n: Navigator, w: Wiring, p: ShellParts, extra: Array<String>.
        6 -> {
            // Page entries of the stack whose tab no longer exists are closed on screen.
            val navigator = n as Navigator
            val wiring = w as Wiring
            // filter builds a new list, so the loop walks a fixed set of entries even if
            // closedOnScreen changes the stack. The at.key!! below always holds because only
            // entries with non-null keys pass the filter.
            val closed = navigator.state.stack.filter { at ->
                at.screen == Screen.Page && at.key.let { key -> key != null && wiring.browser.tab(key) == null }
            }
            for (at in closed) closedOnScreen(navigator, extra as Array<String?>, wiring, p as ShellParts, Screen.Page, at.key!!)
            Unit
        }

        // extra: Organize, w: Proposal, p: OrganizeWork, n: Round.
        else -> {
            val organizer = extra as Organize
            val proposal = w as Proposal
            val choices = p as OrganizeWork
            val round = n as Round
            // apply runs inside the vault's batch, using the choices read from OrganizeWork at the
            // time of the call.
            organizer.apply(proposal, choices, round)
        }
    }
}
