/*
 * Checked exception whose only content is the message passed in.
 */
package com.alvitec.core.browser;

// Raised when a browser tool cannot complete.
public final class BrowserToolException extends Exception {
    public BrowserToolException(String msg) {
        super(msg);
    }
}
