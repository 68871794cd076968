/*
 * Stateless singleton: equals matches any VoiceState$Muted instance, not only INSTANCE, and
 * hashCode returns a fixed constant so equal objects always hash alike.
 */
package com.alvitec.core.voice;

/** Manually muted. */
public final class VoiceState$Muted implements VoiceState {
    public static final VoiceState$Muted INSTANCE = new VoiceState$Muted();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VoiceState$Muted)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1491165233;
    }

    @Override
    public final String toString() {
        return "Muted";
    }
}
