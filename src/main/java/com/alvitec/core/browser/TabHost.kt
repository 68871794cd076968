/*
 * What a tab's engine asks of the browser that owns it: a new tab for a window the page opens.
 */
package com.alvitec.core.browser

import com.alvitec.app.browser.WebViewTab

/** The owner of one engine tab, as the engine's listeners reach it. */
fun interface TabHost {
    /** A new tab's engine for a window the page opened, or null when none is given. */
    fun popup(): WebViewTab?
}
