/*
 * Connects the organize process to OrganizeScreen by collecting flows from processes, organize and
 * vault, and recomputing status and review whenever any of them emits. From that status it builds
 * the progress line, the privacy note and the apply bar. Every screen action is forwarded to an
 * organize call keyed by the current id. When no organize is current, it calls onDone once and
 * renders nothing.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.screens.ApplyUi
import com.alvitec.app.ui.screens.OrganizeScreen
import com.alvitec.app.ui.screens.OrganizeState
import com.alvitec.app.ui.screens.ProcessLine
import com.alvitec.app.ui.screens.ProcessLine.Note
import com.alvitec.app.ui.screens.ProcessLine.Working
import com.alvitec.core.trails.OrganizeStatus.Applying
import com.alvitec.core.trails.OrganizeStatus.Changing
import com.alvitec.core.trails.OrganizeStatus.Ended
import com.alvitec.core.trails.OrganizeStatus.Looking
import com.alvitec.core.trails.OrganizeStatus.Ready
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Round
import kotlinx.coroutines.launch

@Composable
fun LiveOrganize(wiring: Wiring, onDone: () -> Unit) {
  val vault = wiring.vault
  val organize = wiring.organize
  val changes by wiring.processes.changes.collectAsStateWithLifecycle()
  val running by organize.running.collectAsStateWithLifecycle()
  val applying by organize.applying.collectAsStateWithLifecycle()
  val vaultChange by vault.changes.collectAsStateWithLifecycle()
  // The current id is queried again each time processes emit. If it is null, composition returns
  // before any later state is created.
  val id = remember(changes) { organize.current() } ?: run {
    // There is nothing to organize, so leave.
    LaunchedEffect(Unit) { onDone() }
    return
  }

  // status and review are plain calls that Compose does not observe, so the remember keys are what
  // force them to recompute after each flow emission. Review also depends on vault changes.
  val status = remember(id, changes, running, applying) { organize.status(id) }
  val review = remember(id, changes, running, applying, vaultChange) { organize.review(id) }
  val scope = rememberCoroutineScope()
  val failure = remember { mutableStateOf<String?>(null) }
  LaunchedEffect(id) { organize.put(id, failure) }
  // Any non-null failure text is replaced by the fixed stop message. This settles after one pass,
  // because writing the same string back leaves the key unchanged.
  LaunchedEffect(failure.value) {
    if (failure.value != null) failure.value =
      "Stopped, the organize finishes in the background. It will tell you when it is ready to review."
  }
  // Maps an entry key to its revealed details. onShow toggles an entry: a present key is removed,
  // and an absent key launches vault.reveal and stores the result.
  val shown = remember { mutableStateMapOf<String, Any>() }

  // Shows or hides the details of one entry.
  val onShow: (String) -> Unit = remember(scope, wiring) {
    { key ->
      if (shown.remove(key) == null) scope.launch { shown[key] = wiring.vault.reveal(key) }
    }
  }

  // Collects the distinct app values from every row of every edit, giving an empty set when review
  // is null. produceState starts with an empty map and reloads icons whenever this set changes.
  val entries = remember(review) {
    review?.edits.orEmpty().flatMap { it.rows }.mapNotNull { it.app }.toSet()
  }
  val apps by produceState(emptyMap<String, Any>(), entries) { value = wiring.appIcons(entries) }

  val bio by vault.openUntil.collectAsStateWithLifecycle()

  // A stop outranks the status of the organize itself.
  val stopped = failure.value
  val line: ProcessLine? = if (stopped != null) Note(text = stopped, action = null) else when (status) {
    is Looking -> {
      val words = status.words
      Working(
        text = if (words != null) "Looking through your passwords \u00b7 \u201c$words\u201d"
        else "Looking through your passwords \u00b7 usually about a minute",
        stoppable = true,
      )
    }
    is Changing -> Working(text = "Changing the proposal \u00b7 \u201c${status.words}\u201d", stoppable = true)
    Applying -> Working(text = "Applying\u2026", stoppable = false)
    Ready -> null
    is Ended -> Note(
      text = if (status.proposal) status.text + " \u00b7 the proposal above still stands" else status.text,
      action = "Try again",
    )
  }

  // The note shows only while the first look is running, before review has any round.
  val note = if (status is Looking && review?.round == null)
    "AlviTec's AI sees names, usernames and sites. Passwords, codes and notes never leave the phone."
  else null

  val ui = if (review != null) {
    val round = review.round
    // The vault has to be unlocked again once its open window has passed.
    val locked = System.currentTimeMillis() >= bio
    val bar = review.bar
    // The label reads Done once no round remains. The fingerprint hint appears only when the vault
    // is locked and a round other than Round.You is pending. For example, with bar.more null, only
    // bar.text is shown.
    ApplyUi(
      if (round == null) "Done" else "Apply",
      arrayOf(bar.text, bar.more).filterNotNull().joinToString(" \u00b7 "),
      if (locked && round != null && round != Round.You) "fingerprint" else null,
      bar.reason,
      bar.enabled,
    )
  } else null

  // These callbacks are positional, so their order must match OrganizeScreen's parameters. Each
  // one captures the id resolved above.
  OrganizeScreen(
    OrganizeState(
      line = line, note = note, review = review, apply = ui, shown = shown, appIcons = apps,
      applying = status == Applying,
    ),
    onDone,
    { instruction -> organize.rereview(id, instruction) },
    { kind, answer -> organize.accept(id, kind, answer) },
    { kind, rephrase -> organize.retext(id, kind, rephrase) },
    // Base is the root; no group is a level of it.
    { as_ -> organize.accept(id, Review.Owner.Base, as_) },
    { key -> organize.withhold(id, key) },
    { row, group -> organize.move(id, row, group) },
    { group, name -> organize.rename(id, group, name) },
    { from, into -> organize.merge(id, from, into) },
    onShow,
    wiring.shell::showItem,
    { organize.stop(id) },
    { organize.reconcile(id) },
    { organize.refresh(id) },
    { organize.apply(id, notice = wiring.shell::notice) },
  )
}
