/*
 * Holds four immutable doubles, gap, sx, sy and fade, set once in the constructor with no checks.
 */
package com.alvitec.app.ui;

public final class NamePose {

    public final double gap;
    public final double sx;
    public final double sy;
    public final double fade;

    public NamePose(double gap, double sx, double sy, double fade) {
        this.gap = gap;
        this.sx = sx;
        this.sy = sy;
        this.fade = fade;
    }
}
