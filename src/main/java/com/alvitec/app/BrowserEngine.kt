/*
 * The engine the browser builds live tabs with: one page view per tab, made from the tab's spec
 * and wired back to the tab's owner.
 */
package com.alvitec.app

import com.alvitec.app.browser.WebViewTab
import com.alvitec.core.browser.TabHost
import com.alvitec.core.browser.TabSpec

/** Builds the live engine of one tab. */
interface BrowserEngine {
    /** A new engine for [spec], its popups handed to [host]. */
    fun create(spec: TabSpec, host: TabHost): WebViewTab
}
