/*
 * Stateless singleton; because equality is by type alone, a second VoiceState$Unavailable instance
 * still equals INSTANCE, and the constant hashCode keeps that consistent for hashed collections.
 */
package com.alvitec.core.voice;

/** Voice is unavailable. */
public final class VoiceState$Unavailable implements VoiceState {
    public static final VoiceState$Unavailable INSTANCE = new VoiceState$Unavailable();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VoiceState$Unavailable)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 372386740;
    }

    @Override
    public final String toString() {
        return "Unavailable";
    }
}
