/*
 * A checked exception whose only state is the message handed to Exception.
 */
package com.alvitec.core.voice;

/** Microphone permission isn't granted. */
public final class MicDenied extends Exception {
    public MicDenied(String message) {
        super(message);
    }
}
