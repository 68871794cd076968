/*
 * The voice detector over the VAD model in the app's assets, built on first use: 512-sample
 * windows at 16000 Hz on one thread, so each window covers 512 / 16000 = 32 ms of audio.
 */
package com.alvitec.app.voice

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

/** Holds the lazily built [Vad] that Segmentation scores its windows with. */
class SpeechDetector(assets: AssetManager) {

    /** Built once, on the first window scored. */
    @JvmField val vad: Lazy<Vad> = lazy {
        Vad(assets, VadModelConfig(sileroVadModelConfig = SileroVadModelConfig(
            model = "speech/silero_vad.onnx", windowSize = 512),
            sampleRate = 16000, numThreads = 1))
    }
}
