/*
 * Immutable value holding an item reference, a date string and a chosen flag, all set once in the
 * constructor.
 */
package com.alvitec.core.vault;

public final class Option {
    public final ItemRef item;
    public final String date;
    public final boolean chosen;

    public Option(ItemRef item, String date, boolean chosen) {
        this.item = item;
        this.date = date;
        this.chosen = chosen;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Option) {
                Option that = (Option) other;
                // Two options for the same item and date compare unequal when only chosen differs;
                // a null item or date throws here and in hashCode.
                if (this.item.equals(that.item) && this.date.equals(that.date) && this.chosen == that.chosen) {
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
        rc = (rc + this.date.hashCode()) * 31;
        // chosen adds 1231 or 1237, the Boolean.hashCode values, after item and date are folded
        // with 31 multipliers.
        return rc + (this.chosen ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        ItemRef item = this.item;
        String date = this.date;
        boolean chosen = this.chosen;
        StringBuilder sb = new StringBuilder();
        sb.append("Option(item=");
        sb.append(item);
        sb.append(", date=");
        sb.append(date);
        sb.append(", chosen=");
        sb.append(chosen);
        sb.append(")");
        return sb.toString();
    }
}
