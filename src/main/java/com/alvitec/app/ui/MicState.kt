/*
 * What the mic glyph of the ask sheet shows: the voice state as the kit draws it, and the tap that
 * moves it on. rememberMic builds it from Voice and the speech model's download.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring

/** The mic as the sheet shows it. */
sealed class MicState {
    /** Voice is on; [hearing] while speech comes in, with the [words] heard so far. */
    data class Listening(val hearing: Boolean, val words: String?, val recognizing: Boolean) : MicState()

    /** The user muted the mic. */
    data object Muted : MicState()

    /** The speech model is not ready; [fraction] of its download, when one runs. */
    data class Waiting(val fraction: Float?) : MicState()

    /** The microphone permission is not granted. */
    data object NoPermission : MicState()

    /** Voice is paused; [media] when another app's sound paused it. */
    data class Paused(val media: Boolean) : MicState()
}

/** The mic's [state] with [start], the tap that moves it one step on. */
class MicModel(val state: MicState, val start: () -> Unit) {
    /** Mutes voice. */
    fun mute(wiring: Wiring) = wiring.voice.set { it.copy(muted = true) }

    /** Turns a muted mic on again, as a tap on it does. */
    fun unmute() = start()
}
