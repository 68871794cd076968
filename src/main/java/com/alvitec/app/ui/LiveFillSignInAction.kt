/*
 * Runs the main button of a page's sign-in line: each call reads the shared Compose states in a
 * fixed priority order and acts only on the first one that is set. Cancel and close steps only
 * change state. Ended sign-ins and offers instead call signIn or signInWith, which write back into
 * the same job, working, ended, user and pair holders.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState

import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.`VaultTools$source$1`

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Main action of the page vault line. It handles only the first case that
// applies: stop a running save, cancel a running job, send a queued command,
// close an open line, act on an ended sign-in, or take up the current offer.
internal class LiveFillSignInAction(
	private val tabState: TabState,
	private val send: (String) -> Unit,
	private val tab: Tab,
	private val offer: SignInLine.Offer?,
	private val endedState: MutableState<SignInLine.Ended?>,
	private val workingState: MutableState<SignInLine.Working?>,
	private val jobState: MutableState<Job?>,
	private val urlState: MutableState<String?>,
	private val pendingJobState: MutableState<Job?>,
	private val textState: MutableState<String?>,
	private val lineState: MutableState<LineState?>,
	private val lineTextState: MutableState<String?>,
	private val otherLineState: MutableState<LineState?>,
	private val userState: MutableState<String?>,
	private val names: Array<String>,
	private val wiring: Wiring,
	private val scope: CoroutineScope,
	private val pairState: MutableState<Pair<String, String>?>,
	private val source: `VaultTools$source$1`,
) : () -> Unit {
	override fun invoke() {
		// Read once before branching, and only the ended branch uses this snapshot.
		val ended = endedState.value
		when {
			// Stop the running save and remember the page it was running on.
			workingState.value != null -> {
				jobState.value?.cancel()
				workingState.value = null
				// Because workingState is now null, a later call can reach the ended branch and
				// act on this stopped value.
				endedState.value = SignInLine.stopped
				urlState.value = tabState.url
			}
			// The job is cancelled and let go, so the line it held goes with it.
			pendingJobState.value != null -> { pendingJobState.value?.cancel()
				pendingJobState.value = null }
			// The queued text is sent and then cleared, so it is sent only once.
			textState.value != null -> { textState.value?.let { send(it) }
				textState.value = null }
			// The line's text is sent only if present, but the line is closed either way.
			lineState.value != null -> { lineTextState.value?.let { send(it) }
				lineState.value = null }
			otherLineState.value != null -> otherLineState.value = null
			ended != null -> {
				// Cleared before any retry below starts, so the new attempt begins with no ended
				// state.
				endedState.value = null
				// An ended sign-in either goes back, opens the login for editing,
				// or retries with the current user or name pair.
				val back = ended.back
				when {
					back != null -> tab.load(back.url)
					// If update is set but no user is known, the only effect is that the ended
					// state is cleared.
					ended.update -> userState.value?.let {
						send("edit:login:$it") }
					ended.retry -> {
						val user = userState.value
						// A known user takes priority and the stored pair is used only without
						// one; with neither, the retry does nothing.
						if (user != null)
							signIn(names, wiring, scope, tab, jobState,
								userState, pairState, endedState, workingState, source,
								urlState,
								user)
						else {
							val p = pairState.value
							if (p != null)
								signInWith(names, scope, jobState, userState,
									pairState, endedState, workingState, wiring, tab, source, p.first,
									p.second)
						}
					}
				}
			}
			// The offered login signs in, as a retry with a known user does.
			offer != null ->
				signIn(names, wiring, scope, tab, jobState,
					userState, pairState, endedState, workingState, source,
					urlState,
					offer.item)
		}
	}

}
