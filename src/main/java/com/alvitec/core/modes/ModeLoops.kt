/*
 * Holds the long-running suspend loops for mode choices, updates, tab upkeep and timers (the
 * library loops R8 merged in here, and the twins of loops written elsewhere, stand in
 * ModeLoops.2.kt). Each one is a small extension that either collects
 * a flow for the caller's lifetime or repeats with a delay. Most of them end only when their
 * coroutine is cancelled. They share no state with each other: any counters or lists live inside a
 * single call.
 */
package com.alvitec.core.modes

import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import com.alvitec.app.MainActivity
import com.alvitec.app.AlviTecApp
import com.alvitec.app.UpdateWorker
import com.alvitec.app.wiring
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.installRelease
import com.alvitec.core.browser.Opener
import com.alvitec.core.system.LowTokenChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Hands each mode choice to its handler, cancelling the handler of the
 * previous choice.
 */
internal suspend fun Modes.runModeChoice() {
  choice.collectLatest { mode ->
    handleChoice(mode)
  }
  // Reached only if choice completes, and the throw turns that into a failure rather than a silent
  // return.
  error("SharedFlow never completes, this call should never return.")
}

/**
 * Ends a low-token choice when its day is over: the stored choice and the published one are
 * cleared. A choice already past its end is cleared at once; no choice leaves everything as it is.
 */
private suspend fun Modes.handleChoice(choice: LowTokenChoice?) {
  if (choice == null) return
  delay(choice.until - clock.now())
  settings.put("low_token", null)
  this.choice.value = null
}

/**
 * Hands each change of [online] to [onlineChanged]. The value at the start is no change: with
 * online at false and emissions false, true, true, onlineChanged(true) runs exactly once.
 */
internal suspend fun Modes.watchOnline(online: StateFlow<Boolean>) {
  var before = online.value
  online.collect { now ->
    if (now != before) onlineChanged(now)
    before = now
  }
}

/** Coming back online clears an unreachable relay, so the next model call tries it again. */
private fun Modes.onlineChanged(online: Boolean) {
  if (online) unreachable.value = false
}
private suspend fun saveRequest(saveMedia: suspend () -> Unit) {
  saveMedia()
}
private suspend fun MainActivity.checkForUpdate() {
  UpdateWorker.checkAndNotify(wiring, useCache = true)
}

/**
 * Downloads the update off the main thread and clears the in-progress flag
 * whatever the outcome.
 */
internal suspend fun AlviTecApp.downloadUpdate() {
  Toast.makeText(this, "Downloading update", Toast.LENGTH_SHORT).show()
  val downloaded = try {
    // The finally clears updateChecking even if download throws or the coroutine is cancelled.
    withContext(Dispatchers.IO) { installRelease(this@downloadUpdate, wiring.backend) }
  } finally {
    updateChecking.set(false)
  }
  // Only a false result shows this toast; a thrown exception skips it and propagates.
  if (!downloaded) Toast.makeText(this, "Update download failed", Toast.LENGTH_LONG).show()
}
/**
 * Every five minutes, closes the user-opened tabs that are not private, not
 * shown, not busy and unused for a day. A tab playing media counts as used.
 */
internal suspend fun WorkFlows.sweepIdleTabs() {
  while (true) {
    val browser = w.browser
    val now = browser.now()
    val idle = browser.all.value.filter { tab ->
      if (tab.opener == Opener.User && tab.state.value.media) tab.lastUsed = now
      tab.opener == Opener.User && !tab.private && tab != browser.shownTab.value &&
        tab.busy == 0 && now - tab.lastUsed >= 24 * 60 * 60 * 1000L
    }
    // Tabs are closed only after filter has built the complete list.
    for (tab in idle) browser.close(tab)
    // 300,000 ms pass between sweeps.
    delay(5 * 60 * 1000L)
  }
}
/**
 * Counts the current 30-second code window down from 1 to 0, refreshed four
 * times a second.
 */
private suspend fun MutableFloatState.pulseLoginTimer() {
  // The first update comes after 250 ms, so the state keeps its earlier value until then.
  delay(250)
  while (true) {
    // At 12,000 ms into the window the value is 1 - 12000/30000 = 0.6, falling to near 0 just
    // before the window wraps back to 1.
    floatValue = 1f - System.currentTimeMillis() % 30_000L / 30_000f
    delay(250)
  }
}
/**
 * Suspends until the flow emits false and returns that value.
 */
private suspend fun Flow<Boolean>.firstLoginApproval() = first { !it }
