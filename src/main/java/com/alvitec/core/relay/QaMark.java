/*
 * Pairs a session string with a call string under value equality; both must be non-null, since
 * equals and hashCode dereference them directly.
 */
package com.alvitec.core.relay;

public final class QaMark {
    public String call;
    public String session;

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof QaMark) && this.session.equals(((QaMark) other).session) && this.call.equals(((QaMark) other).call);
    }

    public final int hashCode() {
        return this.call.hashCode() + (this.session.hashCode() * 31);
    }

    public final String toString() {
        return "QaMark(session=" + this.session + ", call=" + this.call + ")";
    }
}
