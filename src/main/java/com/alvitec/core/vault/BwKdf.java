package com.alvitec.core.vault;

/**
 * Key derivation settings.
 */
public sealed interface BwKdf permits BwKdf.Pbkdf2, BwKdf.Argon2id {
    /**
     * PBKDF2 settings holding a single iteration count, fixed at construction since the field is
     * final.
     */
    final class Pbkdf2 implements BwKdf {
        public final int iterations;

        public Pbkdf2(int iterations) {
            this.iterations = iterations;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Pbkdf2)) return false;
            Pbkdf2 that = (Pbkdf2) other;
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

    /**
     * Argon2id settings as three mutable ints, with equality and hashing over all of them.
     */
    final class Argon2id implements BwKdf {
        public int iterations;
        public int memoryMib;
        public int parallelism;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Argon2id)) return false;
            Argon2id that = (Argon2id) other;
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
}
