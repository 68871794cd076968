/*
 * Downloads a media URL from a tab: the document engine supplies a type and a file name, and the
 * tab's fetch uses them.
 */
package com.alvitec.app.browser

class SaveMediaLambda(
    private val tab: WebViewTab,
    private val url: String,
    private val title: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // An empty shown URL becomes null, so no page is passed on.
        val page = tab.shownUrl.ifEmpty { null }
        val (type, name) = tab.engine.documents.mediaName(url, title, tab.userAgent, tab.cookies, page)
        tab.fetch(url, tab.userAgent, type, name)
    }
}
