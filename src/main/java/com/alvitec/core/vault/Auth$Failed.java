/*
 * Failed outcome carrying a message text and a screenLock flag; two failures are equal only when
 * both fields match.
 */
package com.alvitec.core.vault;

public final class Auth$Failed implements Auth {
    public boolean screenLock;
    public String text;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Auth$Failed) {
                Auth$Failed that = (Auth$Failed) other;
                if (this.text.equals(that.text) && this.screenLock == that.screenLock) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int rc = this.text.hashCode() * 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this matches
        // hashing the flag as a Boolean; a null text throws.
        return rc + (this.screenLock ? 1231 : 1237);
    }

    @Override
    public String toString() {
        String text = this.text;
        boolean screenLock = this.screenLock;
        StringBuilder sb = new StringBuilder();
        sb.append("Failed(text=");
        sb.append(text);
        sb.append(", screenLock=");
        sb.append(screenLock);
        sb.append(")");
        return sb.toString();
    }
}
