/*
 * Turns the shared queue of identity asks into UI state for one tab. Each emission is checked for
 * this tab, the first matching ask is taken out of the queue, and one of five fixed branches is
 * picked. Every lateinit field must be set before emit first runs, because reading an unset one
 * throws. The fill branch keeps at most one fill job alive through fillingDelegate.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.vault.IdentityAsk
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Answers the identity ask queued for this tab: an ended ask shows its line, a single
 * login signs in, several raise the picker, a sign-in ask signs in with the page's
 * words, and anything else fills the held details on the site. */
class IdentityAskCollector : FlowCollector<List<IdentityAsk>> {
    lateinit var wiring: Wiring
    lateinit var tab: Tab
    lateinit var endedDelegate: MutableState<SignInLine.Ended?>
    lateinit var why: Array<String>
    lateinit var scope: CoroutineScope
    lateinit var jobDelegate: MutableState<Job?>
    lateinit var lastItemDelegate: MutableState<String?>
    lateinit var lastWordsDelegate: MutableState<Pair<String, String>?>
    lateinit var workingDelegate: MutableState<SignInLine.Working?>
    lateinit var user: VaultSource
    lateinit var dismissedDelegate: MutableState<String?>
    lateinit var heldDelegate: MutableState<FieldFocus?>
    lateinit var pickSignsInDelegate: MutableState<Boolean>
    lateinit var pickerDelegate: MutableState<Boolean>
    lateinit var fillingDelegate: MutableState<Job?>
    lateinit var saidDelegate: MutableState<Boolean>
    lateinit var saidOpensDelegate: MutableState<String?>
    lateinit var toldDelegate: MutableState<String?>

    override suspend fun emit(value: List<IdentityAsk>) {
            // This is only a quick check on the emitted list. The queue is read again inside
            // update, so an ask taken elsewhere in the meantime still ends at the return below.
            if (value.none { it.tab == tab.id }) return

            // Take the first ask queued for this tab and drop every ask queued for it.
            val identityAsks = wiring.identityAsks
            val id = tab.id
            var taken: IdentityAsk? = null
            // update can rerun its lambda when it races, and taken is reassigned on each run, so
            // it ends up holding the winning attempt's ask. For example, with [a(tab1), b(tab2),
            // c(tab1)] and this tab as tab1, a is taken, [b] remains, and c is dropped unanswered.
            identityAsks.queued.update { queued ->
                taken = queued.firstOrNull { it.tab == id }
                queued.filter { it.tab != id }
            }
            val ask = taken ?: return
            val site = ask.site
            val logins = ask.logins
            val offered = ask.signIn
            val held = ask.words
            val ended = ask.ended
            // The order of the branches decides the outcome. An ask with ended set wins even if it
            // also has logins, and any login count of one or more beats the offered flag.
            when {
                ended != null -> endedDelegate.value = SignInLine.Ended(ended)

                logins.size == 1 -> signIn(why, wiring, scope, tab, jobDelegate, lastItemDelegate, lastWordsDelegate, endedDelegate, workingDelegate, user, dismissedDelegate, logins.single())

                // Several sign-ins fit this page: drop the held focus and raise
                // the picker to choose among them.
                logins.size > 1 -> {
                    heldDelegate.value = null
                    pickSignsInDelegate.value = true
                    pickerDelegate.value = true
                }

                // The ask is a sign-in: sign in with the page's words.
                offered -> signInWith(why, scope, jobDelegate, lastItemDelegate, lastWordsDelegate, endedDelegate, workingDelegate, wiring, tab, user, site, held)

                // Otherwise fill the held details on the site, starting from the
                // tab's current focus.
                else -> {
                    // why is a one-slot array shared with callers, and slot 0 is overwritten with
                    // the reason for this action.
                    why[0] = "Fill your details on $site"
                    // The previous fill is cancelled so two fills never write to the page at once.
                    // The new job replaces it just below.
                    fillingDelegate.value?.cancel()
                    // Focus is read once, so the held state and the fill both use the same field
                    // even if focus moves later.
                    val focus = tab.state.value.focus
                    heldDelegate.value = focus
                    fillingDelegate.value = scope.launch {
                        fillAskedFields(wiring, tab, held, user, site, focus, saidDelegate, saidOpensDelegate, toldDelegate, fillingDelegate)
                    }
                }
            }
    }
}
