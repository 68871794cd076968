/*
 * Holds a site name with its url as a value: equality, hashing and printing all use both fields,
 * so two instances match only when site and url are both equal.
 */
package com.alvitec.core.sheet;

public final class TopSite {

    public String site;

    public String url;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopSite)) {
            return false;
        }
        TopSite other = (TopSite) o;
        return site.equals(other.site) && url.equals(other.url);
    }

    @Override
    public final int hashCode() {
        return site.hashCode() * 31 + url.hashCode();
    }

    @Override
    public final String toString() {
        return "TopSite(site=" + site + ", url=" + url + ")";
    }
}
