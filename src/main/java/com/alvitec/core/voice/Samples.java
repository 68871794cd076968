/*
 * A growing buffer of 16-bit samples: array holds them, size counts the filled part, and addAll
 * doubles the array whenever the new samples would not fit.
 */
package com.alvitec.core.voice;

import java.util.Arrays;

/** The samples of the thought that Segmentation has open. */
public final class Samples {
    public short[] array;
    public int size;

    public Samples(int capacity) {
        array = new short[capacity];
    }

    /** Appends all of [samples]. */
    public final void addAll(short[] samples) {
        if (size + samples.length > array.length) {
            array = Arrays.copyOf(array, Math.max(array.length * 2, size + samples.length));
        }
        System.arraycopy(samples, 0, array, size, samples.length);
        size += samples.length;
    }
}
