/*
 * Holds three colours as packed longs and gives them value semantics, comparing, hashing and
 * printing each one through Color's helpers rather than as a raw number.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.ui.graphics.Color;

/**
 * The colours one bar is drawn in: its backing band, its ink and its text.
 */
public final class BarColors {
    /**
     * Each field is a Color kept in its long form; the constructor stores them as given.
     */
    public final long band;
    public final long ink;
    public final long text;

    public BarColors(long band, long ink, long text) {
        this.band = band;
        this.ink = ink;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BarColors)) return false;
        BarColors barColors = (BarColors) obj;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!PackedKt.same(this.band, barColors.band)) return false;
        if (!PackedKt.same(this.ink, barColors.ink)) return false;
        if (!PackedKt.same(this.text, barColors.text)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier mix, ((hash(band) * 31 + hash(ink)) * 31) + hash(text), so the position
        // of each colour affects the result.
        return Long.hashCode(this.text) + ((Long.hashCode(this.ink) + (Long.hashCode(this.band) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Each colour is rendered by Color.toString_impl rather than as the raw long.
        String bandText = PackedKt.colorText(this.band);
        String inkText = PackedKt.colorText(this.ink);
        return "BarColors(band=" + bandText + ", ink=" + inkText + ", text=" + PackedKt.colorText(this.text) + ")";
    }
}
