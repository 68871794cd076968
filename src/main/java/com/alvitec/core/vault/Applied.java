/*
 * Value holder for a round, a text and a map, with equality, hashing and printing over all three.
 */
package com.alvitec.core.vault;

import java.util.Map;

public final class Applied {
    public Round round;
    public String text;
    public Map<String, String> unchecked;

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Applied) {
                Applied that = (Applied) other;
                // round is compared by reference with ==, while text and the map use equals; map
                // equality ignores entry order, and a null text or map throws here.
                if (this.round == that.round && this.text.equals(that.text) && this.unchecked.equals(that.unchecked)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int rc = this.round.hashCode() * 31;
        rc = (rc + this.text.hashCode()) * 31;
        return rc + this.unchecked.hashCode();
    }

    @Override
    public final String toString() {
        Round round = this.round;
        String text = this.text;
        Map<String, String> unchecked = this.unchecked;
        return "Applied(round=" + round + ", text=" + text + ", unchecked=" + unchecked + ")";
    }
}
