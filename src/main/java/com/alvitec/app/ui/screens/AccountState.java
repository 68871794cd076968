/*
 * Holds four account values for display with value semantics: equals, hashCode and toString all
 * read the same four fields in the same order, so two states with equal fields compare equal and
 * hash alike.
 */
package com.alvitec.app.ui.screens;

public final class AccountState {
    public String spend;
    public float spent;
    public String pace;
    public String phone;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccountState)) return false;
        AccountState athat = (AccountState) other;
        // Float.compare makes NaN equal to itself and keeps 0.0f and -0.0f apart, matching
        // Float.hashCode; a null string field throws here.
        return spend.equals(athat.spend) && Float.compare(spent, athat.spent) == 0 && pace.equals(athat.pace) && phone.equals(athat.phone);
    }

    @Override
    public int hashCode() {
        int athat = spend.hashCode();
        athat = 31 * athat + Float.hashCode(spent);
        athat = 31 * athat + pace.hashCode();
        athat = 31 * athat + phone.hashCode();
        return athat;
    }

    @Override
    public String toString() {
        return "AccountState(spend=" + spend + ", spent=" + spent + ", pace=" + pace + ", phone=" + phone + ")";
    }
}
