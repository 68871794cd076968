/*
 * Holds where a menu was pressed, its header and its items; equality and hashing cover all four
 * fields, so the same menu pressed at a new position gives a different value.
 */
package com.alvitec.app.ui.screens;

import java.util.ArrayList;

/** A press menu: where it was pressed, a header and the menu items. */
public final class PressUi {
    public float x;
    public float y;
    public String header;
    /**
     * Raw ArrayList; its equality is element-wise and depends on order.
     */
    public ArrayList items;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PressUi)) return false;
        PressUi athat = (PressUi) other;
        // Float.compare is used on x and y rather than == so that NaN coordinates still equal
        // themselves, consistent with Float.hashCode.
        return Float.compare(x, athat.x) == 0 && Float.compare(y, athat.y) == 0 && header.equals(athat.header) && items.equals(athat.items);
    }

    @Override
    public int hashCode() {
        int athat = Float.hashCode(x);
        athat = 31 * athat + Float.hashCode(y);
        athat = 31 * athat + header.hashCode();
        athat = 31 * athat + items.hashCode();
        return athat;
    }

    @Override
    public String toString() {
        return "PressUi(x=" + x + ", y=" + y + ", header=" + header + ", items=" + items + ")";
    }
}
