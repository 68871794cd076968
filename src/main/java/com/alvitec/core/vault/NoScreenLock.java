/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package com.alvitec.core.vault;

public final class NoScreenLock extends Exception {
    public NoScreenLock(String message) {
        super(message);
    }
}
