/*
 * Turns the app's live account, sign-in and voice state into the design kit's models. The mic
 * model collects the voice and speech-model flows into a MicState and pairs it with a toggle. The
 * toggle checks permission, vault unlock and model download in that order before starting voice.
 */
package com.alvitec.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.modes.Me
import com.alvitec.core.modes.UtcDate
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.voice.PauseReason
import com.alvitec.core.voice.VoiceState
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

// The real wiring behind the design kit's presentation models: the app's
// live state becomes the kit's models.

@OptIn(ExperimentalTime::class)
fun accountState(wiring: Wiring, me: Me?): AccountState {
  val today = UtcDate.of(Clock.System.now())
  // Month-end projection from the spend so far.
  val spend = me?.let { it.spentUsd / today.day * today.daysInMonth }
  return AccountState(
    spend = spendLabel(me) ?: "Not known yet",
    spent = me?.let { (it.spentUsd / it.monthlyUsd).toFloat().coerceIn(0f, 1f) } ?: 0f,
    pace = spend?.let { "On pace for ${usd(it)} this month" }.orEmpty(),
    phone = "${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
  )
}

/**
 * Text, icon, action and detail pass through unchanged. Only the subtype picks the line kind.
 */
fun SignInLine.line(): LineState = LineState(
  text = text,
  icon = icon,
  action = action,
  kind = when (this) {
    is SignInLine.Offer -> LineKind.Need
    is SignInLine.Working -> LineKind.Running
    is SignInLine.Ended -> LineKind.Result
  },
  detail = detail,
)

/** The mic's live state for the kit, with the tap that toggles it. */
@Composable
fun rememberMic(wiring: Wiring, setNow: (String) -> Unit): MicModel {
  val voice = wiring.voice
  val state by voice.state.collectAsStateWithLifecycle()
  val hearing by voice.hearing.collectAsStateWithLifecycle()
  val words by voice.words.collectAsStateWithLifecycle()
  val recognizing by voice.recognizing.collectAsStateWithLifecycle()
  val modelStatus by wiring.speechModel.status.collectAsStateWithLifecycle()

  // Document picker whose result unlocks the vault.
  val ctx = LocalActivity.current
  // A remembered array keeps the flag across recompositions and lets the launcher callback change
  // it without causing a recomposition.
  val firstOffered = remember { booleanArrayOf(false) }
  // If the picker is cancelled or there is no activity, the flag is reset. Otherwise the chosen
  // document goes to the vault unlock through the activity's content resolver.
  val openFile = androidx.activity.compose.rememberLauncherForActivityResult(
    ActivityResultContracts.OpenDocument(),
  ) { uri ->
    if (uri == null || ctx == null) firstOffered[0] = false
    else wiring.vault.unlock(ctx.contentResolver, uri)
  }

  val toggle: () -> Unit = {
    setNow("")
    val s = wiring.voice.state.value
    when {
      // Any state outside these four, such as Unavailable or a media pause, runs the setup steps.
      // Only the first unmet step acts, so each tap moves forward one step.
      s != VoiceState.On && s != VoiceState.Paused(PauseReason.Background) &&
        s != VoiceState.Muted && s != VoiceState.Paused(PauseReason.Permission) -> {
        // The microphone is asked for first; the vault unlock comes after it.
        if (ctx == null || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
          PackageManager.PERMISSION_GRANTED
        ) {
          if (!wiring.voice.askMic()) setNow("Grant the microphone, then tap again.")
        } else if (wiring.vault.isLocked) {
          firstOffered[0] = true
          // Any file type may be picked.
          openFile.launch(arrayOf("*/*"))
        }
        else if (modelStatus is ModelStatus.Downloading) { /* still arriving */ }
        else wiring.voice.start { phrase ->
          setNow("Heard: “${looseClip(phrase, 46)}”")
        }
      }
      // A background pause matches no branch, so the tap only clears the message.
      s == VoiceState.Muted -> wiring.voice.unmute()
      s == VoiceState.On -> wiring.voice.mute()
      s == VoiceState.Paused(PauseReason.Permission) -> {
        // A permission pause asks again and shows a hint if the request cannot be made.
        if (!wiring.voice.askMic()) setNow("No microphone. Open Settings to allow it.")
      }
    }
  }

  val mic = when {
    state == VoiceState.On ||
      state == VoiceState.Paused(PauseReason.Background) ->
      MicState.Listening(hearing, words.takeIf { hearing }, recognizing > 0)
    state == VoiceState.Muted -> MicState.Muted
    state == VoiceState.Unavailable ->
      MicState.Waiting(
        (modelStatus as? ModelStatus.Downloading)?.fraction,
      )
    state == VoiceState.Paused(PauseReason.Permission) -> MicState.NoPermission
    // Only a media pause is flagged true. Every other pause reason shows as false.
    state == VoiceState.Paused(PauseReason.Media) -> MicState.Paused(true)
    state is VoiceState.Paused -> MicState.Paused(false)
    else -> throw NoWhenBranchMatchedException()
  }
  return MicModel(mic, toggle)
}
