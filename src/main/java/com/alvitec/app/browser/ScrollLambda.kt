/*
 * Passes a scroll request, with its down and edge flags, to the tab's bridge and returns the
 * bridge's result.
 */
package com.alvitec.app.browser

class ScrollLambda(
    private val tab: WebViewTab,
    private val down: Boolean,
    private val edge: Boolean
) : suspend () -> Any? {

    override suspend fun invoke(): Any? = tab.bridge.scroll(down, edge)
}
