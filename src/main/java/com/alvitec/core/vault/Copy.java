/*
 * Value holder for an item reference, a list of sites and a date string, compared, hashed and
 * printed over all three.
 */
package com.alvitec.core.vault;

import java.util.List;

public final class Copy {
    public ItemRef item;
    public List sites;
    public String date;

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Copy) {
                Copy that = (Copy) other;
                // All three fields must be non-null or this throws; the sites list compares
                // element by element in order, so reordered sites are unequal.
                if (this.item.equals(that.item) && this.sites.equals(that.sites) && this.date.equals(that.date)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The field order item, sites, date sets how the 31 multipliers fold the hashes.
        int rc = this.item.hashCode() * 31;
        rc = (rc + this.sites.hashCode()) * 31;
        return rc + this.date.hashCode();
    }

    @Override
    public final String toString() {
        ItemRef item = this.item;
        List sites = this.sites;
        String date = this.date;
        StringBuilder sb = new StringBuilder();
        sb.append("Copy(item=");
        sb.append(item);
        sb.append(", sites=");
        sb.append(sites);
        sb.append(", date=");
        sb.append(date);
        sb.append(")");
        return sb.toString();
    }
}
