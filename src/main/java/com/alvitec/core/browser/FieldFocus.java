/*
 * Value pairing a frame, a page url and a Field, compared and hashed by all three.
 */
package com.alvitec.core.browser;

public final class FieldFocus {
    public String frame;
    public String url;
    public Field field;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FieldFocus) {
                FieldFocus that = (FieldFocus) other;
                // Reached only when other is a different object; frame, url and field must be
                // non-null, and field equality defers to Field.equals.
                return this.frame.equals(that.frame) && this.url.equals(that.url) && this.field.equals(that.field);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.frame.hashCode();
        result = 31 * result + this.url.hashCode();
        result = 31 * result + this.field.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FieldFocus(frame=" + this.frame + ", url=" + this.url + ", field=" + this.field + ")";
    }
}
