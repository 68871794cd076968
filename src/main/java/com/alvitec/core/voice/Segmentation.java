/*
 * Turns 16-bit PCM into utterances: accept packs samples into 512-sample windows, and step scores
 * each full window with the lazily created Vad. While no thought is open, windows fill a
 * 4800-sample ring so the onset of speech isn't lost, and a voiced window opens a thought seeded
 * from that ring. An open thought takes every window until enough quiet or the size cap closes it,
 * and it is returned only if enough of its windows were voiced. All state sits in public fields
 * that accept, step and reset share.
 */
package com.alvitec.core.voice;

import com.alvitec.app.voice.SpeechDetector;

import com.k2fsa.sherpa.onnx.Vad;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Lazy;

/**
 * Pulls utterances out of a PCM stream: a VAD with a rolling pre-roll, closing a thought
 * after 8000 samples of trailing quiet or at the hard 480000-sample cap. The voice threshold
 * loosens once a thought opens, so one short pause doesn't split a thought in two.
 */
public final class Segmentation {
    private static final int WINDOW = 512;            // the VAD's frame size
    private static final int TRAILING_QUIET = 8_000;
    private static final int MIN_VOICED_WINDOWS = 8;
    private static final int MAX_SAMPLES = 480_000;
    private static final float QUIET_START = 0.5f;
    private static final float QUIET_OPEN = 0.35f;
    private static final int PRE_ROLL = 4_800;

    public SpeechDetector detector;
    /**
     * Must hold at least 512 samples before accept runs, because it holds a partial window whose
     * first filled samples carry over between calls.
     */
    public short[] window;
    public int filled;
    /**
     * Indexed modulo 4800, so it needs at least 4800 slots; preCursor is the next write slot and
     * preSize counts the valid samples.
     */
    public short[] preRoll;
    public int preSize;
    public int preCursor;
    public Samples thought;
    public int voicedWindows;
    public int quietInThought;
    public long quietSamples;

    /** Starts with no thought open, scoring windows with [detector]. */
    public Segmentation(SpeechDetector detector) {
        this.detector = detector;
        window = new short[WINDOW];
        preRoll = new short[PRE_ROLL];
    }

    /** Feeds raw PCM samples. Returns every finished utterance the block completed. */
    public final ArrayList<short[]> accept(short[] samples) {
        ArrayList<short[]> done = new ArrayList<>();
        for (int offset = 0; offset < samples.length; ) {
            // Takes only what completes the current window: with filled=300 and 1000 new samples
            // it takes 212, runs step, then continues from filled=0.
            int take = Math.min(WINDOW - filled, samples.length - offset);
            System.arraycopy(samples, offset, window, filled, take);
            filled += take;
            offset += take;
            if (filled == WINDOW) {
                filled = 0;
                short[] complete = step();
                if (complete != null) {
                    done.add(complete);
                }
            }
        }
        return done;
    }

    /** Clears all segmentation state. */
    public final void reset() {
        filled = 0;
        preSize = 0;
        preCursor = 0;
        thought = null;
        voicedWindows = 0;
        quietInThought = 0;
        quietSamples = 0L;
        // Only reset a VAD that has already been created.
        Lazy<Vad> lazy = detector.vad;
        if (lazy.isInitialized()) {
            lazy.getValue().reset();
        }
    }

    private short[] step() {
        // PCM16 samples scaled to [-1, 1) for the VAD.
        float[] floats = new float[WINDOW];
        for (int j = 0; j < WINDOW; j++) {
            floats[j] = window[j] / 32768f;
        }
        Vad vad = detector.vad.getValue();
        float probability = vad.compute(floats);
        float threshold = thought != null ? QUIET_OPEN : QUIET_START;
        boolean voiced = probability >= threshold;
        quietSamples = voiced ? 0L : quietSamples + WINDOW;
        short[] done = null;
        if (thought == null) {
            if (voiced) {
                thought = new Samples(10);
                thought.array = new short[32_000];
                for (int s = 0; s < preSize; s++) {
                    // Reads oldest first: with preCursor=100 and preSize=4800 the first index is
                    // (100-4800+4800)%4800=100, and adding PRE_ROLL keeps the left operand
                    // non-negative.
                    short sample = preRoll[(preCursor - preSize + s + PRE_ROLL) % PRE_ROLL];
                    short[] array = thought.array;
                    if (thought.size == array.length) {
                        thought.array = Arrays.copyOf(array, array.length * 2);
                    }
                    thought.array[thought.size++] = sample;
                }
                thought.addAll(window);
                // The ring is consumed here, so after a thought closes the next one starts with no
                // pre-roll until quiet windows refill it.
                preSize = 0;
                voicedWindows = 1;
                quietInThought = 0;
            } else {
                for (short sample : window) {
                    preRoll[preCursor] = sample;
                    preCursor = (preCursor + 1) % PRE_ROLL;
                }
                preSize = Math.min(preSize + WINDOW, PRE_ROLL);
            }
        } else {
            thought.addAll(window);
            if (voiced) {
                voicedWindows++;
                quietInThought = 0;
            } else {
                quietInThought += WINDOW;
            }
            // Quiet grows in steps of 512, so 16 consecutive quiet windows (8192) close a thought
            // but 15 (7680) don't, and any voiced window resets the count.
            if (quietInThought >= TRAILING_QUIET
                || thought.size >= MAX_SAMPLES) {
                short[] audio = Arrays.copyOf(thought.array, thought.size);
                thought = null;
                // A thought with fewer than 8 voiced windows is dropped, but it is still closed.
                if (voicedWindows >= MIN_VOICED_WINDOWS) {
                    done = audio;
                }
            }
        }
        return done;
    }
}
