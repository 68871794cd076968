/*
 * Value holder for one TOTP reading whose equals, hashCode and toString cover all three fields.
 */
package com.alvitec.core.vault;

/**
 * A TOTP reading: the code, the seconds until it stops
 *   being good, and the period those seconds are measured against
 */
public final class Code {
    public String code;
    public int secondsLeft;
    public int period;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Code) {
                Code that = (Code) other;
                // secondsLeft is part of equality, so the same code read with 30 and then 29
                // seconds left compares unequal; a null code throws.
                if (this.code.equals(that.code) && this.secondsLeft == that.secondsLeft && this.period == that.period) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash folds code, then secondsLeft, then period, multiplying by 31 between steps, so
        // field order changes the result.
        int rc = this.code.hashCode() * 31;
        rc = (rc + Integer.hashCode(this.secondsLeft)) * 31;
        return rc + Integer.hashCode(this.period);
    }

    @Override
    public String toString() {
        String code = this.code;
        int secondsLeft = this.secondsLeft;
        int period = this.period;
        StringBuilder sb = new StringBuilder();
        sb.append("Code(code=");
        sb.append(code);
        sb.append(", secondsLeft=");
        sb.append(secondsLeft);
        sb.append(", period=");
        sb.append(period);
        sb.append(")");
        return sb.toString();
    }
}
