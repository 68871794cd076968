/*
 * Fixed offsets set once in the constructor, plus mutable fields that track the last move time, an
 * away flag and a run value.
 */
package com.alvitec.core.browser;

// Slide state of a band: its offsets, and when it last moved.
public final class BandSlide {
    public final int top;
    public final int down;
    public final int up;
    public long moved;
    public boolean away;
    public int run;

    public BandSlide(int top, int down, int up) {
        this.top = top;
        this.down = down;
        this.up = up;
        // Sentinel: not moved yet.
        this.moved = -4611686018427387904L;
    }

    /** Brings the band back in: not away, and no run under way. */
    public void reset() {
        away = false;
        run = 0;
    }
}
