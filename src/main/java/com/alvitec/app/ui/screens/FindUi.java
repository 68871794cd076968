/*
 * Immutable pair of a word and its count, both strings, set once in the constructor and compared
 * by value.
 */
package com.alvitec.app.ui.screens;

/** A found word and its count. */
public final class FindUi {
    public final String word;
    public final String count;

    /**
     * No null checks are made; a null argument only surfaces later, when equals or hashCode call a
     * method on it. Because count is a String, "12" and "012" are different counts.
     */
    public FindUi(String word, String count) {
        this.word = word;
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FindUi)) return false;
        FindUi that = (FindUi) other;
        return word.equals(that.word) && count.equals(that.count);
    }

    @Override
    public int hashCode() {
        int result = word.hashCode();
        result = 31 * result + count.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FindUi(word=" + word + ", count=" + count + ")";
    }
}
