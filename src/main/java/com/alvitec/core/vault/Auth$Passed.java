/*
 * Stateless passed outcome shared through INSTANCE; every instance equals every other and returns
 * the same fixed hash.
 */
package com.alvitec.core.vault;

public final class Auth$Passed implements Auth {
    public static final Auth$Passed INSTANCE = new Auth$Passed();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Auth$Passed)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return -1098810877;
    }

    @Override
    public String toString() {
        return "Passed";
    }
}
