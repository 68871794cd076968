/*
 * Pairs a ShieldLook with a list of lines; the look is compared by reference and the list by its
 * contents.
 */
package com.alvitec.app.ui.screens;

import kotlin.collections.builders.ListBuilder;

public final class ShieldUi {
    public ShieldLook look;
    public ListBuilder lines;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ShieldUi)) return false;
        ShieldUi athat = (ShieldUi) other;
        // == compares look by reference; lines must be non-null, or equals and hashCode throw.
        return look == athat.look && lines.equals(athat.lines);
    }

    @Override
    public int hashCode() {
        int athat = look.hashCode();
        athat = 31 * athat + lines.hashCode();
        return athat;
    }

    @Override
    public String toString() {
        return "ShieldUi(look=" + look + ", lines=" + lines + ")";
    }
}
