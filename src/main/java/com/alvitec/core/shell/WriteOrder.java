/*
 * Carries one write request (words, title, source, tabs and a private flag) and compares it as a
 * value across all five fields.
 */
package com.alvitec.core.shell;

import java.util.List;

public final class WriteOrder {
    public String words;
    public String title;
    public WrittenFrom from;
    public List tabs;
    public boolean isPrivate;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WriteOrder)) {
            return false;
        }
        WriteOrder other = (WriteOrder) o;
        return words.equals(other.words)
                && title.equals(other.title)
                && from == other.from
                && tabs.equals(other.tabs)
                && isPrivate == other.isPrivate;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the usual 31 multiplier, so orders that are
        // equal by equals hash alike; tabs goes through List.hashCode, so the order of tabs
        // affects the result.
        int result = words.hashCode();
        result = result * 31 + title.hashCode();
        result = result * 31 + from.hashCode();
        result = result * 31 + tabs.hashCode();
        return result * 31 + Boolean.hashCode(isPrivate);
    }

    @Override
    public final String toString() {
        return "WriteOrder(words=" + words + ", title=" + title + ", from=" + from
                + ", tabs=" + tabs + ", isPrivate=" + isPrivate + ")";
    }
}
