/*
 * Segmentation over samples the test makes: silence, a loud tone standing in for speech, silence.
 */
package com.alvitec.core.voice

import com.alvitec.app.voice.SpeechDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SegmentationTest {
    private fun segmentation() = Segmentation(SpeechDetector(RuntimeEnvironment.getApplication().assets))

    // A 440 Hz tone at half of full scale, far above the detector's threshold.
    private fun tone(samples: Int) = ShortArray(samples) { (sin(2 * PI * 440 * it / 16000) * 16000).toInt().toShort() }

    @Test
    fun cutsOneThoughtOutOfSilence() {
        val cut = segmentation()
        // 10,240 samples (20 windows) of silence, 16,384 (32 windows) of tone, 10,240 of silence,
        // fed in chunks of 1,000 that do not line up with the windows.
        val stream = ShortArray(10_240) + tone(16_384) + ShortArray(10_240)
        val thoughts = stream.toList().chunked(1_000).flatMap { cut.accept(it.toShortArray()) }
        assertEquals(1, thoughts.size)
        // The thought holds the 4,800-sample pre-roll, the tone, and the 16 quiet windows that
        // closed it.
        val thought = thoughts[0]
        assertEquals(4_800 + 16_384 + 16 * 512, thought.size)
        assertTrue(thought.take(4_800).all { it == 0.toShort() })
        assertTrue(thought.drop(4_800).take(16_384).any { it > 10_000 })
        assertNull(cut.thought)
        // Every quiet window since the tone counts towards the ear's rest.
        assertEquals(20 * 512L, cut.quietSamples)
    }

    @Test
    fun dropsABlipTooShortForAThought() {
        val cut = segmentation()
        // Four voiced windows, fewer than the eight a thought needs, then enough quiet to close it.
        assertTrue(cut.accept(tone(2_048) + ShortArray(8_192)).isEmpty())
        assertNull(cut.thought)
        // A later thought still comes through whole.
        assertEquals(1, cut.accept(tone(8_192) + ShortArray(8_192)).size)
    }
}
