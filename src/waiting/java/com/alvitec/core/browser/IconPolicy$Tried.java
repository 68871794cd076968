/*
 * Immutable record of one icon attempt, equal to another only when both its time and its outcome
 * match.
 */
package com.alvitec.core.browser;

// One icon attempt: when it happened, and how it ended.
public final class IconPolicy$Tried {
    public final long at;
    public final IconPolicy$Outcome outcome;

    public IconPolicy$Tried(long at, IconPolicy$Outcome outcome) {
        this.at = at;
        this.outcome = outcome;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The getClass comparison rejects null and any other type before the cast.
        if (other == null || this.getClass() != other.getClass()) return false;

        IconPolicy$Tried tried = (IconPolicy$Tried) other;

        if (this.at != tried.at) return false;
        // outcome is compared by reference, and hashCode needs it to be non-null.
        return this.outcome == tried.outcome;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits of at together.
        int result = Long.hashCode(this.at);
        result = 31 * result + this.outcome.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Tried(at=" + this.at + ", outcome=" + this.outcome + ")";
    }
}
