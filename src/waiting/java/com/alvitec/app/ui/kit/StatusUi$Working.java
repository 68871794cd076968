/*
 * Value type compared and hashed on text and detail only. The since and stoppable parts appear
 * only as constants in the hash and in toString.
 */
package com.alvitec.app.ui.kit;

// Status line shown while work runs: text plus detail; since and stoppable are always null and false.
public final class StatusUi$Working {
    public String detail;
    public String text;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof StatusUi$Working) {
            StatusUi$Working working = (StatusUi$Working) o;
            // Both fields must be non-null, because equals and hashCode call methods on them.
            if (text.equals(working.text) && detail.equals(working.detail)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 961 is 31 squared, adding two more hash steps for the constant parts, so text hash 1 and
        // detail hash 2 give 33 times 961 = 31713, plus 1237 for false = 32950.
        int combined = (text.hashCode() * 31 + detail.hashCode()) * 961;
        return Boolean.hashCode(false) + combined;
    }

    @Override
    public final String toString() {
        return "Working(text=" + text + ", detail=" + detail + ", since=null, stoppable=false)";
    }
}
