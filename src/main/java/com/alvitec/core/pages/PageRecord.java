/*
 * Holds one page's mutable record (identity, address, title, opener, state, scroll offsets,
 * desktop flag and last-seen time) with value equality over all nine fields. equals, hashCode and
 * toString each read every field, so a field added later must go into all three to keep equal
 * records hashing alike.
 */
package com.alvitec.core.pages;

import com.alvitec.core.browser.Opener;

public final class PageRecord {
    public boolean desktop;
    public String id;
    public long lastSeen;
    public Opener opener;
    public int scrollX;
    public int scrollY;
    public PageState state;
    public String title;
    public String url;

    /**
     * Strings are compared with equals, but opener and state are compared by reference, so records
     * match only when those hold the identical objects; a null id, url or title on this record
     * throws NullPointerException instead of returning false.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof PageRecord) && this.id.equals(((PageRecord) other).id) && this.url.equals(((PageRecord) other).url) && this.title.equals(((PageRecord) other).title) && this.opener == ((PageRecord) other).opener && this.state == ((PageRecord) other).state && this.scrollX == ((PageRecord) other).scrollX && this.scrollY == ((PageRecord) other).scrollY && this.desktop == ((PageRecord) other).desktop && this.lastSeen == ((PageRecord) other).lastSeen;
    }

    public final int hashCode() {
        // Equivalent to the usual running 31-multiplier hash with lastSeen added last; any null
        // among id, url, title, opener or state throws NullPointerException.
        return Long.hashCode(this.lastSeen) + (((((((this.id.hashCode() * 31 + this.url.hashCode()) * 31 + this.title.hashCode()) * 31 + this.opener.hashCode()) * 31 + this.state.hashCode()) * 31 + this.scrollX) * 31 + this.scrollY) * 31 + Boolean.hashCode(this.desktop)) * 31;
    }

    public final String toString() {
        String id = this.id;
        String url = this.url;
        String title = this.title;
        Opener opener = this.opener;
        PageState state = this.state;
        int scrollX = this.scrollX;
        int scrollY = this.scrollY;
        boolean desktop = this.desktop;
        long lastSeen = this.lastSeen;
        StringBuilder builder = new StringBuilder("PageRecord(id=");
        builder.append(id);
        builder.append(", url=");
        builder.append(url);
        builder.append(", title=");
        builder.append(title);
        builder.append(", opener=");
        builder.append(opener);
        builder.append(", state=");
        builder.append(state);
        builder.append(", scrollX=");
        builder.append(scrollX);
        builder.append(", scrollY=");
        builder.append(scrollY);
        builder.append(", desktop=");
        builder.append(desktop);
        builder.append(", lastSeen=");
        builder.append(lastSeen);
        builder.append(")");
        return builder.toString();
    }
}
