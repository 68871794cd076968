/*
 * Immutable set of six doubles, with a second constructor that clears v and s by bit mask.
 */
package com.alvitec.app.ui;

public final class Pose {

    public final double s;
    public final double i;
    public final double x;
    public final double y;
    public final double turn;
    public final double v;

    // Bit 8 of mask resets v and bit 16 resets s to 0.0; i is always -1.0.
    public Pose(double x, double y, double turn, double v, double s, int mask) {
        // For example, mask 0x18 clears both, mask 8 clears only v, and any other bits have no
        // effect.
        this(x, y, turn, (mask & 8) != 0 ? 0.0 : v, (mask & 0x10) != 0 ? 0.0 : s, -1.0);
    }

    public Pose(double x, double y, double turn, double v, double s, double i) {
        this.x = x;
        this.y = y;
        this.turn = turn;
        this.v = v;
        this.s = s;
        this.i = i;
    }
}
