/*
 * Holds a title and url pair compared by value; equals and hashCode throw NullPointerException
 * when a field of this instance is null.
 */
package com.alvitec.core.request;

public final class Source {
    public String title;
    public String url;

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof Source) && this.title.equals(((Source) other).title) && this.url.equals(((Source) other).url);
    }

    public final int hashCode() {
        return this.url.hashCode() + (this.title.hashCode() * 31);
    }

    public final String toString() {
        return "Source(title=" + this.title + ", url=" + this.url + ")";
    }
}
