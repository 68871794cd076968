/*
 * Derives a fixed set of doubles and pairs from one flag, with every value chosen by spin in the
 * constructor.
 */
package com.alvitec.app.ui;

import kotlin.Pair;

public final class Timing {
    public final boolean spin;
    public final Pair line;
    public final Pair badge;
    public final double end;
    public final Pair slots;
    public final double nameAt;
    public final double spinFor;
    public final double empty;
    public final double start;

    public Timing(boolean spin) {
        this.spin = spin;
        this.empty = spin ? 0.2 : 0.1;
        this.spinFor = spin ? 2.3 : 1.0;
        this.line = spin ? new Pair(0.3, 0.35) : new Pair(0.4, 0.3);
        this.slots = spin ? new Pair(0.45, 0.3) : new Pair(0.5, 0.3);
        this.badge = spin ? new Pair(0.6, 0.4) : new Pair(0.55, 0.4);
        this.nameAt = spin ? 1.85 : 0.85;
        // start follows empty: 0.2 + 0.5111 - 0.14 is about 0.5711 with spin, and 0.1 gives about
        // 0.4711 without.
        this.start = empty + 0.5111111111111111 - 0.14;
        this.end = spin ? 3.25 : 2.0;
    }
}
