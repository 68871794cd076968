/*
 * Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), which no registry serves
 * here. It keeps only the classes and members ParakeetEngine calls; the configs take the arguments
 * the compiled caller passes (its default-argument mask included) and keep the few that matter.
 * Recognition is handed to Debian's pocketsphinx with pocketsphinx-en-us: the stream's samples
 * are written to a 16-bit mono WAV file, pocketsphinx_continuous decodes it, and its text comes
 * back. The Parakeet files named in the config are not read.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The front end: the sample rate the recognizer expects. */
class FeatureConfig(val sampleRate: Int, vararg settings: Any?)

/** The transducer's three model files. */
class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String, vararg settings: Any?)

/** The model: its transducer and the rest of what the caller sets. */
class OfflineModelConfig(val transducer: OfflineTransducerModelConfig, vararg settings: Any?)

/** The recognizer: front end, model and decoding settings. */
class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig, vararg settings: Any?)

/** What one decode heard. */
class OfflineRecognizerResult(val text: String)

/** One utterance's samples, in [-1, 1), and its text once decoded. */
class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    /** Adds samples to the utterance. */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

/** Decodes whole utterances through pocketsphinx. */
class OfflineRecognizer(assetManager: AssetManager?, val config: OfflineRecognizerConfig) {

    fun createStream() = OfflineStream()

    /** Writes the stream as a WAV file, runs the decoder on it and keeps its text on the stream. */
    fun decode(stream: OfflineStream) {
        val wav = File.createTempFile("utterance", ".wav")
        try {
            val pcm = ByteBuffer.allocate(stream.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in stream.samples) pcm.putShort((sample * 32768f).toInt().coerceIn(-32768, 32767).toShort())
            DataOutputStream(wav.outputStream().buffered()).use { out ->
                val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                header.put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray())
                header.putInt(16).putShort(1).putShort(1).putInt(stream.sampleRate).putInt(stream.sampleRate * 2)
                header.putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.capacity())
                out.write(header.array())
                out.write(pcm.array())
            }
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val lines = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "pocketsphinx failed" }
            stream.text = lines.filter { it.isNotBlank() }.joinToString(" ") { it.trim() }
        } finally {
            wav.delete()
        }
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
