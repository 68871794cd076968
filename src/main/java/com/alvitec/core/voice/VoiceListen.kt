/*
 * Reads the microphone in chunks while the voice is On. Segmentation cuts each chunk into finished
 * thoughts, which are queued for decoding, and growing thoughts also send partials. The loop
 * publishes hearing and level as it goes. After enough quiet it stops the microphone, marks the
 * voice silent through VoiceListenStop, and waits to be cancelled. A denied microphone clears
 * permission in the same way, and any other failure is reported and retried after a second.
 * VoiceWatch cancels it when the state leaves On.
 */
package com.alvitec.core.voice

import android.media.AudioRecord
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.seconds

/** The ear: reads the microphone, cuts thoughts for decoding, and rests after enough quiet. */
internal class VoiceListen(private val voice: Voice) {
    suspend fun run(scope: CoroutineScope) {
        with(voice) {
            // The quiet, in 16 kHz samples, after which the ear rests.
            val restAfter = silence.inWholeMilliseconds * 16000 / 1000
            while (true) try {
                capture.start()
                try {
                    // The thought size at which the next partial is sent.
                    var hearing = partialSamples
                    var touched = touches
                    var level = 0f
                    // The loop ends once segmentation has counted restAfter quiet samples.
                    while (segmentation.quietSamples < restAfter) {
                        scope.ensureActive()
                        // A touch means someone is still there: the quiet starts over.
                        if (touched != touches) {
                            touched = touches
                            segmentation.quietSamples = 0L
                        }
                        val pcm = readChunk()
                        // Each thought that ends bumps thoughtNumber, so a partial still decoding
                        // is dropped. It also clears the words and resets the partial threshold.
                        for (thought in segmentation.accept(pcm)) {
                            if (thoughts.trySend(thought).isSuccess) recognizingFlow.update { it + 1 }
                            thoughtNumber++
                            wordsFlow.value = null
                            hearing = partialSamples
                        }
                        hearingFlow.value = segmentation.thought != null
                        // Only while someone speaks: silence has no level.
                        var reading = 0f
                        if (segmentation.thought != null && pcm.isNotEmpty()) {
                            var energy = 0.0
                            for (sample in pcm) energy += sample.toDouble() * sample
                            // RMS of the chunk as a fraction of full scale.
                            val loudness = sqrt(energy / pcm.size) / 32767.0
                            // dB over a 38 dB window above -50 dBFS.
                            if (loudness > 0) reading = ((log10(loudness) * 20 + 50) / 38).toFloat().coerceIn(0f, 1f)
                        }
                        // Fall slowly, rise faster: a stream that neither blinks to floor nor holds at peak.
                        level += (reading - level) * if (reading > level) 0.6f else 0.25f
                        if (level < 0.01f) level = 0f
                        levelFlow.value = level
                        // A partial each time the thought has grown by partialSamples, up to 15 s of speech.
                        val thought = segmentation.thought
                        val size = thought?.size ?: 0
                        if (size == 0) {
                            hearing = partialSamples
                        } else if (size >= hearing && size <= 240_000) {
                            hearing = partialSamples + size
                            // copyOf sends only the filled part, as a separate array from the one
                            // segmentation keeps writing.
                            thought?.let { partials.trySend(thoughtNumber to it.array.copyOf(it.size)) }
                        }
                    }
                } catch (e: Throwable) {
                    // Runs on cancellation too, so the microphone is always released before
                    // leaving.
                    rest()
                    throw e
                }
                rest()
                // Launched on the voice's own scope so the change outlives this listener. The
                // silent state it sets cancels this listener, which it waits for.
                voice.scope.launch { VoiceListenStop(voice).run(0) }
                awaitCancellation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: MicDenied) {
                // Clearing permission moves the state to Paused(Permission), which cancels this
                // listener.
                voice.scope.launch { VoiceListenStop(voice).run(1) }
                awaitCancellation()
            } catch (e: Exception) {
                failed(e)
                // The loop then starts capture again.
                delay(1.seconds)
            }
        }
    }

    private fun readChunk(): ShortArray {
        // Fails when rest has cleared the recorder.
        val recorder = voice.capture.recognizer as AudioRecord? ?: error("capture stopped")
        val buffer = ShortArray(1024)
        val n = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
        // Short reads are trimmed, so a chunk holds only real samples.
        if (n <= 0) error("capture read $n")
        return if (n == buffer.size) buffer else buffer.copyOf(n)
    }

    /** Stops the microphone and clears what the ear was hearing. */
    private fun rest() {
        with(voice) {
            // Clearing capture.recognizer before stopping makes a later readChunk fail instead of
            // reading a released recorder.
            val recorder = capture.recognizer as AudioRecord?
            if (recorder != null) {
                capture.recognizer = null
                runCatching { recorder.stop() }
                recorder.release()
            }
            segmentation.reset()
            hearingFlow.value = false
            levelFlow.value = 0f
            // Drops any partial still decoding for the thought that was cut off.
            thoughtNumber++
            wordsFlow.value = null
        }
    }
}
