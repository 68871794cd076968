/*
 * Holds the long-running suspend loops for mode choices, interaction counting, animations,
 * updates, tab upkeep, timers and form saving. Each one is a small extension that either collects
 * a flow for the caller's lifetime or repeats with a delay. Most of them end only when their
 * coroutine is cancelled. They share no state with each other: any counters or lists live inside a
 * single call.
 */
package com.alvitec.core.modes

import android.widget.Toast
import androidx.collection.MutableObjectList
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.foundation.DefaultDebugIndication
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.MagnifierNode
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.relocation.bringIntoView
import androidx.compose.foundation.text.LinkStateInteractionSourceObserver
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.material3.ThumbNode
import androidx.compose.material3.internal.ripple.AndroidRippleNode
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.font.AsyncFontListLoader
import androidx.room.InvalidationTracker
import androidx.room.TriggerBasedInvalidationTracker
import androidx.work.CoroutineWorker
import com.alvitec.app.MainActivity
import com.alvitec.app.AlviTecApp
import com.alvitec.app.UpdateWorker
import com.alvitec.app.wiring
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.UiEvent
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.PagePictures
import com.alvitec.core.agents.Tasks
import com.alvitec.core.browser.Opener
import com.alvitec.core.custom.Writer
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.vault.Saving
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Hands each mode choice to its handler, cancelling the handler of the
 * previous choice.
 */
private suspend fun Modes.runModeChoice() {
  choice.collectLatest { mode ->
    handleChoice(mode)
  }
  // Reached only if choice completes, and the throw turns that into a failure rather than a silent
  // return.
  error("SharedFlow never completes, this call should never return.")
}
private suspend fun DefaultDebugIndication.DefaultDebugIndicationInstance.collectDebugInteractions() {
  // Counters start at zero on each call, so three presses then one release leave pressCount at 2;
  // events not listed in the when leave all three unchanged.
  var pressCount = 0
  var hoverCount = 0
  var focusCount = 0
  interactionSource.interactions.collect { interaction ->
    when (interaction) {
      is PressInteraction.Press -> pressCount++
      is PressInteraction.Release, is PressInteraction.Cancel -> pressCount--
      is HoverInteraction.Enter -> hoverCount++
      is HoverInteraction.Exit -> hoverCount--
      is FocusInteraction.Focus -> focusCount++
      is FocusInteraction.Unfocus -> focusCount--
    }
    // Counts are reported after every interaction, including unlisted ones, so a press then a
    // release reports 1,0,0 then 0,0,0.
    onInteractionCounts(pressCount, hoverCount, focusCount)
  }
}
private suspend fun FocusableNode.bringIntoView() {
  bringIntoView(null)
}
private suspend fun MagnifierNode.updateMagnifier() {
  // With a null drawSignalChannel the receive is skipped and the loop starts at once.
  drawSignalChannel?.receive()
  while (true) {
    if (magnifier != null) {
      // Suspends until the next frame before the magnifier is updated; magnifier is read again
      // after the wait because it may have changed meanwhile.
      withFrameMillis { }
      magnifier?.update()
    }
    drawSignalChannel?.receive()
  }
}

internal suspend fun MouseWheelScrollingLogic.drainMouseWheel() {
  // coroutineScope makes this call return only after any children started by drag have finished.
  coroutineScope { channel.drag() }
}

private suspend fun WeakCache<*>.animateRestingOffset() {
  referenceQueue.animateTo(0f, spring(stiffness = 400f, visibilityThreshold = 0.5f), sequentialAnimation = true) {}
}

private suspend fun CursorAnimationState.runCursorAnimation() {
  coroutineScope { animateCursor() }
}

private suspend fun LinkStateInteractionSourceObserver.watchLinkInteractions() {
  // A fresh list per call, handed to recordInteraction with every interaction so it can keep
  // entries between events.
  val willEnterPress = MutableObjectList<Any>()
  interactionSource.interactions.collect { interaction ->
    recordInteraction(willEnterPress, interaction)
  }
}

private suspend fun ThumbNode.watchThumbPresses() {
  // onPress returns the new count, which is stored so the next interaction sees the count left by
  // the previous one.
  var pressCount = 0
  interactionSource.interactions.collect { interaction ->
    pressCount = onPress(interaction, pressCount)
  }
}

private suspend fun Tooltip(
  content: suspend () -> Unit,
) {
  content()
}

private suspend fun AndroidRippleNode.snapRippleToZero() {
  animatedFocusRingInterpolation.snapTo(0f)
}

private suspend fun SuspendingPointerInputModifierNodeImpl.runPointerHandler() = with(_pointerInputEventHandler) {
  this@runPointerHandler.invoke()
}

private suspend fun AsyncFontListLoader.loadFontList() {
  load()
}

private suspend fun InvalidationTracker.syncInvalidation() {
  sync()
}


private suspend fun TriggerBasedInvalidationTracker.syncTriggers() {
  this.syncTriggers()
}
private suspend fun CoroutineWorker.doWorkerWork() = doWork()
private suspend fun saveRequest(saveMedia: suspend () -> Unit) {
  saveMedia()
}
private suspend fun MainActivity.checkForUpdate() {
  UpdateWorker.checkAndNotify(wiring, userVisible = true)
}

/**
 * Downloads the update off the main thread and clears the in-progress flag
 * whatever the outcome.
 */
private suspend fun AlviTecApp.downloadUpdate(update: UpdateWorker.Update) {
  Toast.makeText(this, "Downloading update", Toast.LENGTH_SHORT).show()
  val downloaded = try {
    // The finally clears updateChecking even if download throws or the coroutine is cancelled.
    withContext(Dispatchers.IO) { update.download(this@downloadUpdate) }
  } finally {
    updateChecking.set(false)
  }
  // Only a false result shows this toast; a thrown exception skips it and propagates.
  if (!downloaded) Toast.makeText(this, "Update download failed", Toast.LENGTH_LONG).show()
}
private suspend fun PhoneWhereabouts.runUpdate() {
  // Suspends until the current reading job finishes, or returns at once when there is none.
  reading?.join()
}

/**
 * Every five minutes, closes the user-opened tabs that are not private, not
 * shown, not busy and unused for a day. A tab playing media counts as used.
 */
private suspend fun WorkFlows.sweepIdleTabs() {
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
 * Returns the first state whose loading is 0.
 */
private suspend fun UiEvent.Print.watchUiPrint() =
  tab.state.first { it.loading == 0 }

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
private suspend fun PagePictures.collectPictures() {
  // With codes awaited as null, A, B, null, the mapping gives false, true, true, false; distinct
  // values leave false, true, false; after drop(1), onAwaited receives true then false.
  codes.awaited.map { it != null }.distinctUntilChanged().drop(1).collect { awaited ->
    codes.onAwaited(awaited)
  }
}
private suspend fun Tasks.runTaskMode() {
  // Modes are handled one at a time, so a later mode waits until handleMode returns.
  mode.collect(::handleMode)
  error("")
}
private suspend fun WebViewTab.runTabMain() =
  WebViewTab.main {
    // A non-empty download setting wins; if it is empty, debugDownloadDir is used, and if that is
    // also empty the download is accepted with null.
    val chosen = store.settings.download.downloadDir().ifEmpty { app.debugDownloadDir() }
    if (chosen.isNotEmpty()) {
      acceptSanitisedDownload(chosen)
    } else {
      acceptDownload(null)
    }
  }
private suspend fun Writer.collectWriterChanges() {
  // onChange runs for each change in order, one finishing before the next begins.
  store.changes.collect(::onChange)
  error("")
}
private suspend fun QaTimeline.sendTimeline() {
  send()
}
/**
 * getAndDecrement returns the value before decreasing, so with saved at 2 the next two submissions
 * are saved and later ones are skipped while the counter keeps going below zero.
 */
private suspend fun Saving.collectSubmissions() =
  browser.submissions.collect { (id, form) ->
    if (saved.getAndDecrement() > 0) BCSaver(context).single(id).saveIfWorth(form)
  }
