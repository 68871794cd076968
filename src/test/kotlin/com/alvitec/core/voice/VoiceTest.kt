/*
 * Voice moving between its states on a missing model, mute, media playing, quiet and a touch.
 */
package com.alvitec.core.voice

import android.Manifest
import com.alvitec.app.voice.AudioCapture
import com.alvitec.app.voice.ParakeetEngine
import com.alvitec.app.voice.SpeechDetector
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The model folder starts empty, so in the first test loadModel finds no model files.
     */
    private val dir = File(app.cacheDir, "model").apply { mkdirs() }
    /**
     * True stands for media playing on the page; the second test sets it before loading so the
     * first state reached is Paused(Media).
     */
    private val media = MutableStateFlow(false)
    /**
     * Each test cancels this scope at its end so the voice's coroutines stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val errors = mutableListOf<Exception>()
    /**
     * The 200 ms here is the quiet span after which the ear rests, as the second test checks;
     * errors are collected rather than thrown.
     */
    private val voice = Voice(
        AudioCapture(app), ParakeetEngine(dir), kotlinx.coroutines.sync.Mutex(), scope,
        Segmentation(SpeechDetector(app.assets)), 200.milliseconds, 1.minutes, 8_000, { errors += it }, media,
    )

    /**
     * Waits up to 5,000 ms for the state flow to reach the given state; otherwise withTimeout
     * throws and the test fails.
     */
    private fun awaitState(state: VoiceState) = runBlocking { withTimeout(5_000) { voice.state.first { it == state } } }

    private fun load() = runBlocking {
        // loadModel may leave a loading job; joining it makes the state settle before the
        // assertions.
        voice.loadModel()
        voice.loading?.join()
    }

    @Test
    fun missingModelLeavesVoiceUnavailable() {
        voice.permission(true)
        voice.set { it.copy(shown = true) }
        load()
        // Permission and a shown sheet are not enough without model files.
        assertEquals(VoiceState.Unavailable, voice.state.value)
        scope.cancel()
    }

    @Test
    fun movesOnMuteMediaQuietAndTouch() {
        // Files with these four names, even empty ones, let the test reach Paused states instead
        // of Unavailable.
        for (name in listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt")) File(dir, name).writeText("")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A quiet microphone that delivers its samples in real time, 16 a millisecond.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeping size / 16 ms paces reads at 16 samples a millisecond: a 1,600-sample
                // read takes 100 ms.
                Thread.sleep(size / 16L)
                return size
            }
        })
        voice.permission(true)
        voice.set { it.copy(shown = true) }
        media.value = true
        load()
        awaitState(VoiceState.Paused(PauseReason.Media))
        voice.set { it.copy(muted = true) }
        // Muting takes effect at once, so it is checked without waiting.
        assertEquals(VoiceState.Muted, voice.state.value)
        voice.set { it.copy(muted = false) }
        // Once the page stops playing the ear listens, and after 200 ms of quiet it rests; a touch
        // wakes it for another 200 ms.
        media.value = false
        // With media off and only quiet input, 200 ms pass and the ear rests in Paused(Silence).
        awaitState(VoiceState.Paused(PauseReason.Silence))
        voice.touched()
        // A touch switches the state to On straight away.
        assertEquals(VoiceState.On, voice.state.value)
        scope.cancel()
    }
}
