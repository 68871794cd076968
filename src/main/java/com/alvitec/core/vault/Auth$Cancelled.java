/*
 * Stateless cancelled outcome shared as INSTANCE; any two instances are equal and all return one
 * fixed hash, which keeps hashing consistent with equals.
 */
package com.alvitec.core.vault;

public final class Auth$Cancelled implements Auth {
    public static final Auth$Cancelled INSTANCE = new Auth$Cancelled();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Auth$Cancelled)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -1307274530;
    }

    @Override
    public String toString() {
        return "Cancelled";
    }
}
