/*
 * Tile variant carrying one packed Color value. Two Filled tiles are equal when Color.equals_impl0
 * says their colors match, and the hash and text form are built from the same long, so equality,
 * hashing and printing stay consistent.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.ui.graphics.Color;

public final class Tile$Filled implements Tile {
    /**
     * The Compose Color held as its raw long, which is why the Color helpers below take a long.
     */
    public long color;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tile$Filled)) {
            return false;
        }
        long j = ((Tile$Filled) other).color;
        if (!PackedKt.same(this.color, j)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long j = this.color;
        // Hashes the raw long, matching the equality test above.
        return Long.hashCode(j);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Filled(color=");
        // Color.toString_impl formats the packed long, giving Filled(color=...).
        sb.append((Object) PackedKt.colorText(this.color));
        sb.append(")");
        return sb.toString();
    }
}
