/*
 * Stateless Tile variant reached through INSTANCE; equals succeeds for any Clear, the hash is
 * constant and toString returns Clear.
 */
package com.alvitec.app.ui.kit;

public final class Tile$Clear implements Tile {
    /**
     * Holds no state, so reusing this instance matches building a new one.
     */
    public static final Tile$Clear INSTANCE = new Tile$Clear();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tile$Clear)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed, so equal Clear values always hash the same.
        return -1006122662;
    }

    @Override
    public final String toString() {
        return "Clear";
    }
}
