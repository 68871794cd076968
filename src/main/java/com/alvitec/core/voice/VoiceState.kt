/*
 * The voice layer's lifecycle states, as one sealed type. Muted, On and Unavailable are stateless
 * singletons: any instance equals any other of its kind, and each has one constant hash code.
 * Paused carries one mutable reason; two instances are equal when their reasons are the same
 * reference (==, not equals), and hashCode delegates to reason.
 */
package com.alvitec.core.voice

/** The voice layer's lifecycle states. */
sealed interface VoiceState {

    /** Manually muted. */
    object Muted : VoiceState {
        override fun equals(other: Any?) = other is Muted
        override fun hashCode() = -1491165233
        override fun toString() = "Muted"
    }

    /** Voice is on. */
    object On : VoiceState {
        override fun equals(other: Any?) = other is On
        override fun hashCode() = 36280827
        override fun toString() = "On"
    }

    /** Voice is unavailable. */
    object Unavailable : VoiceState {
        override fun equals(other: Any?) = other is Unavailable
        override fun hashCode() = 372386740
        override fun toString() = "Unavailable"
    }

    /** The mic is paused; [reason] tells why. */
    class Paused(@JvmField var reason: PauseReason) : VoiceState {
        override fun equals(other: Any?) = this === other || other is Paused && reason === other.reason
        override fun hashCode() = reason.hashCode()
        override fun toString() = "Paused(reason=$reason)"
    }
}
