/*
 * Tracks where a link chain started; loaded resets it to AlviTec and untouched, then restamps at.
 */
package com.alvitec.core.browser;

import com.alvitec.app.browser.WebViewTab$chain$1;

// Where the current chain of links started, and when.
public final class LinkChain {
    public LinkStart start;
    public long at;
    public boolean touched;

    public final void loaded() {
        this.start = LinkStart.AlviTec;
        this.touched = false;
        // The stamp is whatever Number that function returns, read as a long.
        this.at = ((Number) WebViewTab$chain$1.INSTANCE.invoke()).longValue();
    }
}
