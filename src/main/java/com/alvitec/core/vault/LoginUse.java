/*
 * Value holder for an item string and a site string, equal only when both match exactly.
 */
package com.alvitec.core.vault;

public final class LoginUse {
    public String item;
    public String site;

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LoginUse) {
                LoginUse that = (LoginUse) other;
                if (this.item.equals(that.item) && this.site.equals(that.site)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is item's hash times 31 plus site's, so swapping the two strings usually
        // changes the hash; either field being null throws here and in equals.
        int rc = this.item.hashCode() * 31;
        return rc + this.site.hashCode();
    }

    @Override
    public final String toString() {
        String item = this.item;
        String site = this.site;
        StringBuilder sb = new StringBuilder();
        sb.append("LoginUse(item=");
        sb.append(item);
        sb.append(", site=");
        sb.append(site);
        sb.append(")");
        return sb.toString();
    }
}
