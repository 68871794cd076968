/*
 * Immutable value pairing a time at with an attached flag; both fields are final and set only by
 * the constructor.
 */
package com.alvitec.core.system;

public final class ShotOffer {

    public final long at;

    public final boolean attached;

    public ShotOffer(long at, boolean attached) {
        this.at = at;
        this.attached = attached;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShotOffer)) {
            return false;
        }
        ShotOffer other = (ShotOffer) o;
        return at == other.at && attached == other.attached;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits; for example, at = 1 with attached true
        // gives 1*31 + 1231 = 1262.
        return Long.hashCode(at) * 31 + Boolean.hashCode(attached);
    }

    @Override
    public final String toString() {
        return "ShotOffer(at=" + at + ", attached=" + attached + ")";
    }
}
