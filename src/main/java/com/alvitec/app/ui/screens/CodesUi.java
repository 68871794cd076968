/*
 * Bundles a list of rows with two counts and two flags, all of which take part in equals, hashCode
 * and toString, so a change to any one of them gives an unequal value.
 */
package com.alvitec.app.ui.screens;

import java.util.ArrayList;

public final class CodesUi {
    /**
     * Raw ArrayList, so the element type is unchecked; equality depends on each element's own
     * equals.
     */
    public ArrayList rows;
    public int count;
    public int more;
    public boolean open;
    public boolean folded;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CodesUi)) return false;
        CodesUi athat = (CodesUi) other;
        // rows is compared first and must be non-null; list equality is element by element, in
        // order.
        return rows.equals(athat.rows) && count == athat.count && more == athat.more && open == athat.open && folded == athat.folded;
    }

    @Override
    public int hashCode() {
        int athat = rows.hashCode();
        athat = 31 * athat + (count);
        athat = 31 * athat + (more);
        athat = 31 * athat + Boolean.hashCode(open);
        athat = 31 * athat + Boolean.hashCode(folded);
        return athat;
    }

    @Override
    public String toString() {
        return "CodesUi(rows=" + rows + ", count=" + count + ", more=" + more + ", open=" + open + ", folded=" + folded + ")";
    }
}
