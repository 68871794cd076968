/*
 * WebView that reports vertical scrolls and marks when a pullable page is over-scrolled at its
 * top. pulledTop is only ever set here; clearing it is left to setPulledTop, which PullFrame calls
 * at each gesture start, end and cancel. PullFrame also installs the scrolled callback while the
 * page is its child.
 */
package com.alvitec.app.browser;

import android.content.Context;
import android.webkit.WebView;

import kotlin.jvm.functions.Function2;

public final class PageView extends WebView {
    /**
     * When false, over-scrolling never sets pulledTop, so no pull can begin.
     */
    public boolean pullable;
    public boolean pulledTop;
    public Function2 scrolled;

    public final boolean getPullable() {
        return this.pullable;
    }

    public final boolean getPulledTop() {
        return this.pulledTop;
    }

    public final Function2 getScrolled() {
        return this.scrolled;
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Over-scrolling past the top marks the start of a pull gesture.
        if (clampedY && scrollY == 0 && this.pullable) {
            this.pulledTop = true;
        }
    }

    @Override
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Horizontal-only scrolls are ignored; the callback receives 0 and the new top offset.
        if (top != oldTop) {
            Function2 function2 = this.scrolled;
            if (function2 != null) {
                function2.invoke(0, Integer.valueOf(top));
            }
        }
    }

    public final void setPullable(boolean z) {
        this.pullable = z;
    }

    public final void setPulledTop(boolean z) {
        this.pulledTop = z;
    }

    public final void setScrolled(Function2 function2) {
        this.scrolled = function2;
    }

    public PageView(Context context) {
        super(context);
    }
}
