/*
 * Wraps an offline transducer recognizer and a 16 kHz mono microphone capture. load() builds the
 * recognizer once from four files in the model directory. transcribe() runs a whole buffer of
 * 16-bit samples through it in a single decode, and start() opens and begins the capture. load()
 * must complete before transcribe(), which otherwise throws IllegalStateException.
 */
package com.alvitec.app.voice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.alvitec.core.voice.MicDenied;

import java.io.File;

import kotlin.Unit;

/**
 * Parakeet on-device speech recognition through sherpa-onnx: each utterance is
 * transcribed in one offline pass.
 */
public final class ParakeetEngine {
  // Read as the model files' directory by load() and as the context by start().
  public Object dir;

  // Holds the loaded recognizer; start() stores the running AudioRecord here.
  public volatile Object recognizer;

  /** Takes the model directory for the recognizer, or the context for the capture. */
  public ParakeetEngine(Object dir) {
    this.dir = dir;
  }

  public Unit load() {
    Unit unit = Unit.INSTANCE;
    // When a recognizer is already held, load() returns at once, so repeated calls reuse it.
    if ((OfflineRecognizer) recognizer != null) {
      return unit;
    }
    // Uses a 16 kHz sample rate, the same rate transcribe() passes with its samples and start()
    // records at.
    FeatureConfig features = new FeatureConfig(16_000, 80, 0.0F, 4, null);
    // Each lookup throws IllegalStateException naming the missing file, so an incomplete model
    // directory fails before any recognizer is built.
    String encoder = loadPath(this, "encoder.int8.onnx");
    String decoder = loadPath(this, "decoder.int8.onnx");
    String joiner = loadPath(this, "joiner.int8.onnx");
    OfflineTransducerModelConfig transducer =
        new OfflineTransducerModelConfig(encoder, decoder, joiner, null, 8, null);
    String tokens = loadPath(this, "tokens.txt");
    OfflineModelConfig model =
        new OfflineModelConfig(
            transducer, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, 2, false, null,
            "nemo_transducer", tokens, null, null, 27000830, null);
    OfflineRecognizerConfig config =
        new OfflineRecognizerConfig(
            features, model, null, "greedy_search", 0, null, 0.0F, null, null, 0.0F, null,
            2036, null);
    // Assigned last, so other threads reading the volatile field see either null or a fully built
    // recognizer.
    recognizer = new OfflineRecognizer(null, config);
    return unit;
  }

  public synchronized String transcribe(short[] buffer) {
    // Reads the volatile field once into a local, so a concurrent assignment cannot change it
    // partway through the call.
    var recognizer = (OfflineRecognizer) this.recognizer;
    if (recognizer == null) {
      throw new IllegalStateException("not loaded");
    }
    // A new stream per call keeps utterances independent; finally releases it even when decoding
    // throws.
    OfflineStream stream = recognizer.createStream();
    try {
      var samples = new float[buffer.length];
      for (var i = 0; i < samples.length; i++) {
        // Scales 16-bit PCM into [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
        samples[i] = buffer[i] / 32_768f;
      }
      stream.acceptWaveform(samples, 16_000);
      recognizer.decode(stream);
      return recognizer.getResult(stream).getText();
    } finally {
      stream.release();
    }
  }

  /** Lets the loaded recognizer go; a later load() builds it again. */
  public synchronized void unload() {
    var held = (OfflineRecognizer) recognizer;
    recognizer = null;
    if (held != null) {
      held.release();
    }
  }

  public static final String loadPath(ParakeetEngine engine, String name) {
    var file = new File((File) engine.dir, name);
    if (!file.isFile()) {
      throw new IllegalStateException("missing " + file.getName());
    }
    return file.getAbsolutePath();
  }

  public void start() {
    try {
      if (((Context) dir).checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        throw new MicDenied("microphone permission missing");
      }
      // A non-positive result means the device rejects this format or reports an error, so capture
      // stops here.
      var floor =
          AudioRecord.getMinBufferSize(
              16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (floor <= 0) {
        throw new IllegalStateException("16 kHz capture unsupported");
      }
      // The buffer is at least 8192 bytes, which is 4096 samples or 256 ms at 16 kHz, and grows to
      // the device minimum when that is larger; marking it privacy-sensitive stops other apps from
      // sharing the capture.
      AudioRecord record =
          new AudioRecord.Builder()
              .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
              .setAudioFormat(
                  new AudioFormat.Builder()
                      .setSampleRate(16_000)
                      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                      .build())
              .setBufferSizeInBytes(Math.max(floor, 8_192))
              .setPrivacySensitive(true)
              .build();
      // An uninitialized record still holds native resources, so it is released before throwing.
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        record.release();
        throw new IllegalStateException("capture didn't initialize");
      }
      record.startRecording();
      recognizer = record;
    } catch (Throwable thrown) {
      // MicDenied and every other failure propagate unchanged, without wrapping.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics erase the cast, so the original throwable passes through as it is; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
