/*
 * Stateless Tile variant used through the shared INSTANCE; every Bleed compares equal to every
 * other Bleed and all share one fixed hash and the name Bleed.
 */
package com.alvitec.app.ui.kit;

public final class Tile$Bleed implements Tile {
    /**
     * With no fields, this one instance can stand for every Bleed.
     */
    public static final Tile$Bleed INSTANCE = new Tile$Bleed();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tile$Bleed)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A fixed value, so equal instances always hash alike.
        return -1007046073;
    }

    @Override
    public final String toString() {
        return "Bleed";
    }
}
