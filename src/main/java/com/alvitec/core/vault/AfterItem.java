/*
 * Value holder pairing an item reference with a list of lines, with equals, hashCode and toString
 * covering both fields.
 */
package com.alvitec.core.vault;

import java.util.ArrayList;

public final class AfterItem {
    public ItemRef item;
    public ArrayList lines;

    public AfterItem(ItemRef item, java.util.List<Line> lines) {
        this.item = item;
        this.lines = new ArrayList(lines);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AfterItem) {
                AfterItem that = (AfterItem) other;
                // Both fields must be non-null or this throws; list equality goes element by
                // element in order, so the same lines reordered compare unequal.
                if (this.item.equals(that.item) && this.lines.equals(that.lines)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int rc = this.item.hashCode() * 31;
        return this.lines.hashCode() + rc;
    }

    @Override
    public final String toString() {
        ItemRef item = this.item;
        ArrayList lines = this.lines;
        return "AfterItem(item=" + item + ", lines=" + lines + ")";
    }
}
