/*
 * PBKDF2 settings holding a single iteration count, fixed at construction since the field is
 * final.
 */
package com.alvitec.core.vault;

public final class BwKdf$Pbkdf2 implements BwKdf {
    public final int iterations;

    public BwKdf$Pbkdf2(int iterations) {
        this.iterations = iterations;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BwKdf$Pbkdf2)) return false;
        BwKdf$Pbkdf2 that = (BwKdf$Pbkdf2) other;
        return this.iterations == that.iterations;
    }

    @Override
    public int hashCode() {
        // The hash is the iteration count itself, so 100000 hashes to 100000, in line with equals
        // comparing only that count.
        return Integer.hashCode(this.iterations);
    }

    @Override
    public String toString() {
        int iterations = this.iterations;
        StringBuilder sb = new StringBuilder();
        sb.append("Pbkdf2(iterations=");
        sb.append(iterations);
        sb.append(")");
        return sb.toString();
    }
}
