/*
 * Stand-in for sherpa-onnx's voice activity detection (com.k2fsa.sherpa.onnx), which no registry
 * serves here. It keeps only the members AlviTec calls and judges speech by the signal's energy
 * instead of running the Silero model named in the config. Example: a 512-sample window at
 * -30 dBFS scores 0.75, one at -45 dBFS or quieter scores 0.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.log10
import kotlin.math.sqrt

/** Where the Silero model would sit in the assets, and the window it scores. */
data class SileroVadModelConfig(val model: String = "", val windowSize: Int = 512)

/** The detector's settings: its model, the sample rate and the threads it may use. */
data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
)

/** Scores windows of samples in [-1, 1) by how likely they hold speech. */
class Vad(assetManager: AssetManager?, val config: VadModelConfig) {

    /** The speech probability of one window, from its loudness between -45 and -25 dBFS. */
    fun compute(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        var energy = 0.0
        for (sample in samples) energy += sample.toDouble() * sample
        val rms = sqrt(energy / samples.size)
        if (rms <= 0.0) return 0f
        return ((20 * log10(rms) + 45) / 20).toFloat().coerceIn(0f, 1f)
    }

    /** Energy keeps no state between windows, so there is nothing to clear. */
    fun reset() {}
}
