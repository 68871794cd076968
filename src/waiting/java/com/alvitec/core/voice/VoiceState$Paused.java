/*
 * Paused state carrying one mutable reason; two instances are equal when their reasons are the
 * same reference (==, not equals), and hashCode delegates to reason, so hashing an instance whose
 * reason is null throws NullPointerException.
 */
package com.alvitec.core.voice;

/** The mic is paused; {@code reason} tells why. */
public final class VoiceState$Paused implements VoiceState {
    public PauseReason reason;

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VoiceState$Paused) {
                VoiceState$Paused paused = (VoiceState$Paused) other;
                if (reason == paused.reason) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Paused(reason=" + reason + ")";
    }
}
