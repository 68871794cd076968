/*
 * Forwards find-in-page results to the tab as a Found event, but only once WebView has finished
 * counting, so partial counts are never emitted.
 */
package com.alvitec.app.browser

import android.webkit.WebView

import com.alvitec.core.browser.EngineEvent

class WebViewTabFindListener(
    private val tab: WebViewTab,
) : WebView.FindListener {
    override fun onFindResultReceived(
        activeMatchOrdinal: Int,
        numberOfMatches: Int,
        isDoneCounting: Boolean,
    ) {
        if (isDoneCounting) {
            tab.emit(
                EngineEvent.Found(
                    index = activeMatchOrdinal,
                    count = numberOfMatches,
                ),
            )
        }
    }
}
