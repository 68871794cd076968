/*
 * Holds a code string with two ints, compared and hashed over all three, so a change to
 * secondsLeft alone gives an unequal value.
 */
package com.alvitec.app.ui.screens;

/** A code with the seconds left of its period. */
public final class CodeUi {
    public String code;
    public int secondsLeft;
    public int period;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CodeUi)) return false;
        CodeUi that = (CodeUi) other;
        return code.equals(that.code) && secondsLeft == that.secondsLeft && period == that.period;
    }

    @Override
    public int hashCode() {
        int result = code.hashCode();
        // The ints fold in directly with the usual 31 multiplier: for code "a" (hash 97),
        // secondsLeft 5 and period 30 the result is (97*31+5)*31+30 = 93402.
        result = 31 * result + secondsLeft;
        result = 31 * result + period;
        return result;
    }

    @Override
    public String toString() {
        return "CodeUi(code=" + code + ", secondsLeft=" + secondsLeft + ", period=" + period + ")";
    }
}
