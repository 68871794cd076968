/*
 * Value holder for one row with a key, an on flag, an item reference and a holds string, all used
 * by equality, hashing and printing.
 */
package com.alvitec.core.vault;

public final class DeleteRow {
    public String key;
    public boolean on;
    public ItemRef item;
    public String holds;

    public DeleteRow(String key, boolean on, ItemRef item, String holds) {
        this.key = key;
        this.on = on;
        this.item = item;
        this.holds = holds;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeleteRow) {
                DeleteRow that = (DeleteRow) other;
                // Every reference field must be non-null or this throws; rows with the same key
                // but a different on flag are unequal.
                if (this.key.equals(that.key) && this.on == that.on && this.item.equals(that.item) && this.holds.equals(that.holds)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int rc = this.key.hashCode() * 31;
        // The on flag adds 1231 or 1237, the Boolean.hashCode values, before the item and holds
        // hashes are folded in with 31 multipliers.
        rc = (rc + (this.on ? 1231 : 1237)) * 31;
        rc = (rc + this.item.hashCode()) * 31;
        return rc + this.holds.hashCode();
    }

    @Override
    public String toString() {
        String key = this.key;
        boolean on = this.on;
        ItemRef item = this.item;
        String holds = this.holds;
        StringBuilder sb = new StringBuilder();
        sb.append("DeleteRow(key=");
        sb.append(key);
        sb.append(", on=");
        sb.append(on);
        sb.append(", item=");
        sb.append(item);
        sb.append(", holds=");
        sb.append(holds);
        sb.append(")");
        return sb.toString();
    }
}
