/*
 * Bundles five colours (ground, text, second, live and rule) as packed longs with value equality,
 * a hash and a text form, all through Color's helpers, so two instances holding the same colours
 * compare equal.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.ui.graphics.Color;

/**
 * Immutable once built: all five fields are final and are set only by the constructor.
 */
public final class KitInk {
    public final long ground;
    public final long text;
    public final long second;
    public final long live;
    public final long rule;

    public KitInk(long ground, long text, long second, long live, long rule) {
        this.ground = ground;
        this.text = text;
        this.second = second;
        this.live = live;
        this.rule = rule;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KitInk)) return false;
        KitInk kitInk = (KitInk) obj;
        // Compared in declaration order; the first differing colour ends the check with false.
        if (!PackedKt.same(this.ground, kitInk.ground)) return false;
        if (!PackedKt.same(this.text, kitInk.text)) return false;
        if (!PackedKt.same(this.second, kitInk.second)) return false;
        if (!PackedKt.same(this.live, kitInk.live)) return false;
        if (!PackedKt.same(this.rule, kitInk.rule)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the five hashes left to right, multiplying the running total by 31 before adding
        // the next: ((((g*31 + t)*31 + s)*31 + l)*31) + r.
        return Long.hashCode(this.rule) + ((Long.hashCode(this.live) + ((Long.hashCode(this.second) + ((Long.hashCode(this.text) + (Long.hashCode(this.ground) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String groundText = PackedKt.colorText(this.ground);
        String textText = PackedKt.colorText(this.text);
        String secondText = PackedKt.colorText(this.second);
        String liveText = PackedKt.colorText(this.live);
        // The field order in the text matches the constructor order.
        return "KitInk(ground=" + groundText + ", text=" + textText + ", second=" + secondText + ", live=" + liveText + ", rule=" + PackedKt.colorText(this.rule) + ")";
    }
}
