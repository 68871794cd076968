/*
 * Stateless singleton for the on state; any two VoiceState$On objects are equal by type alone and
 * share one constant hash code.
 */
package com.alvitec.core.voice;

/** Voice is on. */
public final class VoiceState$On implements VoiceState {
    public static final VoiceState$On INSTANCE = new VoiceState$On();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VoiceState$On)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 36280827;
    }

    @Override
    public final String toString() {
        return "On";
    }
}
