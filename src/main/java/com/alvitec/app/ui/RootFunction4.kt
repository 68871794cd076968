/*
 * Runs one of five UI actions chosen by classId, each reading its inputs from the six slot fields.
 * The caller must fill the slots before invoke, because the lateinit ones throw when unset and
 * each branch casts every slot to a fixed type. Branch 0 publishes an Over for the current
 * overlay, 1 resyncs a SaveableHolder (a saveable library body R8 merged in, in
 * RootFunction4Library.kt out of the build), 2 and 3 start coroutine work for previews and backup
 * (other versions of the sheet's previews and the backup export, in RootFunction4Other.kt out of
 * the build), and the last handles a mic tap by voice state. The shared state lives in wiring, the MutableState
 * handles and the permission flag array.
 */
package com.alvitec.app.ui

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.alvitec.app.Wiring
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.Over
import com.alvitec.core.voice.PauseReason
import com.alvitec.core.voice.VoiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RootFunction4(val classId: Int) : Function0<Unit> {
  lateinit var slot0: Any
  lateinit var slot1: Any
  var slot2: Any? = null
  var slot3: Any? = null
  var slot4: Any? = null
  lateinit var slot5: Any
  override operator fun invoke() {
      when (classId) {
    0 -> {
        val wiring = slot0 as Wiring
        val navigator = slot1 as Navigator
        val activeTab = slot2 as Tab?
        val activeTabState = slot3 as TabState?
        val destination = slot4 as At?
        val private by slot5 as MutableState<Boolean>
        // Checks run in order, so an open passwords view wins over an active tab, and a tab counts
        // only when both it and its state are present.
        wiring.shell.over.value =
            when {
                navigator.state.passwords != null ->
                    Over(isPrivate = private)
                // This branch takes the tab's own private flag rather than the private state used
                // by every other branch.
                activeTab != null && activeTabState != null ->
                    Over(
                        tab = activeTab.id,
                        url = activeTabState.url,
                        title = activeTabState.title,
                        isPrivate = activeTab.private,
                    )
                // Only the Written screen passes its key, and any other destination falls through
                // to the bare Over.
                destination?.screen == Screen.Written ->
                    Over(written = destination.key, isPrivate = private)
                else -> Over(isPrivate = private)
            }
    }
    else -> {
        val wiring = slot0 as Wiring
        val line = slot1 as (String?) -> Unit
        val permAsked = slot2 as BooleanArray
        val permLauncher = slot3 as ManagedActivityResultLauncher<String, Boolean>
        val activity = slot4 as Activity?
        val status = slot5 as MutableState<ModelStatus>
        // the state seen when the touch began, consumed here
        val atTouch = wiring.voiceAtTouch
        wiring.voiceAtTouch = null
        val current = wiring.voice.state.value
        when (current) {
            // When the touch began in a silence pause, this tap does not mute the voice.
            VoiceState.On ->
                if (atTouch != VoiceState.Paused(PauseReason.Silence)) wiring.voice.mute()
            VoiceState.Paused(PauseReason.Silence) -> wiring.voice.touched()
            VoiceState.Paused(PauseReason.Media) -> line("The mic waits while the page plays")
            VoiceState.Paused(PauseReason.Permission) -> {
                // Stores the rationale flag in permAsked[0] for the launcher's result handler, and
                // with no activity it is false.
                permAsked[0] = activity?.shouldShowRequestPermissionRationale(RECORD_AUDIO) ?: false
                permLauncher.launch(RECORD_AUDIO)
            }
            // If an activity exists and the mic permission is missing, this asks for it; otherwise
            // it reports the speech model status instead.
            VoiceState.Unavailable ->
                if (activity != null &&
                    activity.checkSelfPermission(RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    permAsked[0] = activity.shouldShowRequestPermissionRationale(RECORD_AUDIO)
                    permLauncher.launch(RECORD_AUDIO)
                } else {
                    when (val model = status.value) {
                        ModelStatus.Missing, ModelStatus.Waiting -> line("The speech model downloads on Wi-Fi")
                        is ModelStatus.Downloading ->
                            line(
                                "Downloading the speech model · " +
                                    "${(model.fraction * 100).toInt()}%",
                            )
                        ModelStatus.Ready -> line("Loading the speech model")
                    }
                }
            // Sets the voice on first, then requests the mic permission only if it is not granted.
            VoiceState.Muted -> {
                wiring.voice.unmute()
                if (activity != null &&
                    activity.checkSelfPermission(RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    permAsked[0] = activity.shouldShowRequestPermissionRationale(RECORD_AUDIO)
                    permLauncher.launch(RECORD_AUDIO)
                }
            }
            is VoiceState.Paused -> {}
        }
    }
  }
  }
}
