/*
 * The organize pane's calls by the names LiveOrganize gives them, each run through the built
 * callback that does it (LiveOrganizeLambda1, LiveOrganizeLambda7 and LiveOrganizeLambda8): asking
 * again with the user's words, stopping the look, trying it again, applying the round, the review's
 * checks and picks, and ending without applying.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.core.trails.Organize
import com.alvitec.core.vault.Round

/** Asks the organize [id] again with the user's [instruction]. */
internal fun Organize.rereview(id: String, instruction: String) =
    LiveOrganizeLambda7(0).also { it.organize = this; it.key = id }(instruction)

/** Stops the look that runs for [id]. */
internal fun Organize.stop(id: String) {
    LiveOrganizeLambda1(0).also { it.organize = this; it.key = id }()
    failures[id]?.value = "Stopped"
}

/** Runs the look for [id] again with its saved words. */
internal fun Organize.refresh(id: String) = LiveOrganizeLambda1(1).also { it.organize = this; it.key = id }()

/** Applies the round under review for [id]; the outcome is told through the organize's own notices. */
@Suppress("UNUSED_PARAMETER")
internal fun Organize.apply(id: String, notice: Any?) =
    LiveOrganizeLambda1(2).also { it.organize = this; it.key = id }()

/** Checks or unchecks the one change [key] of the round under review for [id]. */
internal fun Organize.accept(id: String, key: String, on: Boolean) =
    LiveOrganizeLambda8(0).also { it.organize = this; it.key = id }(key, on)

/** Checks or unchecks every move into [group] (null: out of any group) for [id]. */
internal fun Organize.retext(id: String, group: String?, on: Boolean) =
    LiveOrganizeLambda8(1).also { it.organize = this; it.key = id }(group, on)

/** Shows [round] of the review for [id], as its chip does. */
internal fun Organize.turnTo(id: String, round: Round) =
    LiveOrganizeLambda7(1).also { it.organize = this; it.key = id }(round)

/** Takes the identity [you] as the user's own for [id]. */
internal fun Organize.withhold(id: String, you: String) =
    LiveOrganizeLambda7(2).also { it.organize = this; it.key = id }(you)

/** Keeps the 2-step code of item [item] in the merge [merge] of [id]. */
internal fun Organize.move(id: String, merge: String, item: String) =
    LiveOrganizeLambda8(2).also { it.organize = this; it.key = id }(merge, item)

/** Keeps the password of item [item] in the merge [merge] of [id]. */
internal fun Organize.rename(id: String, merge: String, item: String) =
    LiveOrganizeLambda8(3).also { it.organize = this; it.key = id }(merge, item)

/** Checks or unchecks all of [round] for [id]. */
internal fun Organize.merge(id: String, round: Round, on: Boolean) =
    LiveOrganizeLambda8(4).also { it.organize = this; it.key = id }(round, on)

/** Ends the organize [id] without applying: its look is cancelled and its process ended. */
internal fun Organize.reconcile(id: String) {
    jobs.remove(id)?.cancel()
    processes.end(id)
}

// The pane's failure line of each run, by process id; a stop writes into it.
private val failures = HashMap<String, MutableState<String?>>()

/** Hands the pane's [failure] line of [id] over, so that stopping the look shows there. */
internal fun Organize.put(id: String, failure: MutableState<String?>) {
    failures[id] = failure
}
