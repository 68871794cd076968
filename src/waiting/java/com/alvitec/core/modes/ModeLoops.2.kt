/*
 * The loops R8 merged into ModeLoops that are not the app's own to build here. They stay out of
 * the build, as the compiled twins do:
 * - library loops (Compose foundation, material3, ui, Room, WorkManager): they reach the
 *   libraries' private members, so they compile only inside those libraries;
 * - twins of loops whose source stands elsewhere: PhoneWhereabouts.kt (reading?.join()),
 *   ShellCoroutine.pageLoaded, Tasks (mode.collect(::handleMode)), QaTimeline (send on start),
 *   Saving.start (the submissions, through VoiceEmitter kind 10);
 * - loops whose receivers hold none of the members named (PagePictures.codes, a WebViewTab
 *   download store, Writer.onChange): nothing in the app has that shape.
 */
package com.alvitec.core.modes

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
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.font.AsyncFontListLoader
import androidx.room.InvalidationTracker
import androidx.room.TriggerBasedInvalidationTracker
import androidx.work.CoroutineWorker
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.UiEvent
import com.alvitec.app.ui.PagePictures
import com.alvitec.core.agents.Tasks
import com.alvitec.core.custom.Writer
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.vault.Saving
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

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

// Twins of loops whose source stands elsewhere.
private suspend fun PhoneWhereabouts.runUpdate() {
  // Suspends until the current reading job finishes, or returns at once when there is none.
  reading?.join()
}


/**
 * Returns the first state whose loading is 0.
 */
private suspend fun UiEvent.Print.watchUiPrint() =
  tab.state.first { it.loading == 0 }


private suspend fun Tasks.runTaskMode() {
  // Modes are handled one at a time, so a later mode waits until handleMode returns.
  mode.collect(::handleMode)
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

// Loops whose receivers hold none of the members they name.
private suspend fun PagePictures.collectPictures() {
  // With codes awaited as null, A, B, null, the mapping gives false, true, true, false; distinct
  // values leave false, true, false; after drop(1), onAwaited receives true then false.
  codes.awaited.map { it != null }.distinctUntilChanged().drop(1).collect { awaited ->
    codes.onAwaited(awaited)
  }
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
