/*
 * Argon2id settings as three mutable ints, with equality and hashing over all of them.
 */
package com.alvitec.core.vault;

public final class BwKdf$Argon2id implements BwKdf {
    public int iterations;
    public int memoryMib;
    public int parallelism;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BwKdf$Argon2id)) return false;
        BwKdf$Argon2id that = (BwKdf$Argon2id) other;
        // Fields are checked in declaration order, returning false at the first mismatch.
        if (this.iterations != that.iterations) return false;
        if (this.memoryMib != that.memoryMib) return false;
        return this.parallelism == that.parallelism;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so iterations 3, memoryMib 64 and parallelism
        // 4 hash to ((3*31+64)*31)+4 = 4871.
        int rc = Integer.hashCode(this.iterations) * 31;
        rc = (rc + Integer.hashCode(this.memoryMib)) * 31;
        return rc + Integer.hashCode(this.parallelism);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Argon2id(iterations=");
        sb.append(this.iterations);
        sb.append(", memoryMib=");
        sb.append(this.memoryMib);
        sb.append(", parallelism=");
        sb.append(this.parallelism);
        sb.append(")");
        return sb.toString();
    }
}
