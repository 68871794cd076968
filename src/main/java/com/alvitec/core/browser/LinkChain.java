/*
 * Tracks where a link chain started; loaded resets it to AlviTec and untouched, then restamps at.
 */
package com.alvitec.core.browser;

// Where the current chain of links started, and when.
public final class LinkChain {
    public LinkStart start;
    public long at;
    public boolean touched;

    public final void loaded() {
        this.start = LinkStart.AlviTec;
        this.touched = false;
        // The stamp is the uptime in milliseconds, the clock a link chain is timed by.
        this.at = android.os.SystemClock.uptimeMillis();
    }
}
