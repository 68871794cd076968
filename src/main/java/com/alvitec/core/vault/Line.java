/*
 * Value holder with a key, an EditKind, an on flag and text, all compared, hashed and printed.
 */
package com.alvitec.core.vault;

public final class Line {
    public String key;
    public EditKind kind;
    public boolean on;
    public String text;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Line) {
                Line that = (Line) other;
                // kind is compared by reference with ==, while key and text use equals and throw
                // when null.
                if (this.key.equals(that.key) && this.kind == that.kind && this.on == that.on && this.text.equals(that.text)) {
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
        rc = (rc + this.kind.hashCode()) * 31;
        // The on flag contributes 1231 or 1237, the Boolean.hashCode values; toggling it alone
        // changes the hash, just as it changes equality.
        rc = (rc + (this.on ? 1231 : 1237)) * 31;
        return rc + this.text.hashCode();
    }

    @Override
    public String toString() {
        String key = this.key;
        EditKind kind = this.kind;
        boolean on = this.on;
        String text = this.text;
        StringBuilder sb = new StringBuilder();
        sb.append("Line(key=");
        sb.append(key);
        sb.append(", kind=");
        sb.append(kind);
        sb.append(", on=");
        sb.append(on);
        sb.append(", text=");
        sb.append(text);
        sb.append(")");
        return sb.toString();
    }
}
