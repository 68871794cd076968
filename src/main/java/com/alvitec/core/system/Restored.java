/*
 * Value type counting pages and custom pages from one restore; two instances are equal when both
 * counts match.
 */
package com.alvitec.core.system;

/** What one restore brought back — counted, not listed. */
public final class Restored {

    public int pages;

    public int customPages;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Restored)) {
            return false;
        }
        Restored other = (Restored) o;
        return pages == other.pages && customPages == other.customPages;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so 2 pages and 3 custom pages hash to 2*31 + 3
        // = 65.
        return Integer.hashCode(pages) * 31 + Integer.hashCode(customPages);
    }

    @Override
    public final String toString() {
        return "Restored(pages=" + pages + ", customPages=" + customPages + ")";
    }
}
