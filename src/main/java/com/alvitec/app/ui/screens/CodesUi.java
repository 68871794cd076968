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
        CodesUi that = (CodesUi) other;
        // rows is compared first and must be non-null; list equality is element by element, in
        // order.
        return rows.equals(that.rows) && count == that.count && more == that.more && open == that.open && folded == that.folded;
    }

    @Override
    public int hashCode() {
        int result = rows.hashCode();
        result = 31 * result + (count);
        result = 31 * result + (more);
        result = 31 * result + Boolean.hashCode(open);
        result = 31 * result + Boolean.hashCode(folded);
        return result;
    }

    @Override
    public String toString() {
        return "CodesUi(rows=" + rows + ", count=" + count + ", more=" + more + ", open=" + open + ", folded=" + folded + ")";
    }
}
