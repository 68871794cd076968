/*
 * Routes each download the WebView offers. A PDF that is not sent as an attachment opens in the
 * viewer page. On an agent tab only a Fact is emitted. A URL not starting with "http" is saved
 * from the page on the tab's files scope. Anything else goes to tab.fetch under a guessed file
 * name.
 */
package com.alvitec.app.browser

import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.URLUtil

import com.alvitec.core.browser.EngineEvent

import kotlinx.coroutines.launch

/** Routes a download the page offers: a PDF opens in the bundled viewer, any other file is
 *  saved, and the agent only hears about it. */
class WebViewTabDownloadListener(
    private val tab: WebViewTab,
) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        // A Content-Disposition of "  Attachment; filename=a.pdf" counts, because leading spaces
        // are trimmed and case is ignored; a null header counts as not attached.
        val attached = contentDisposition?.trimStart()
            ?.startsWith("attachment", ignoreCase = true) == true
        // "/docs/report.PDF" served as "application/octet-stream" or with no type counts as a PDF;
        // the same path served as "text/html" does not.
        val looksLikePdf = mimeType == "application/pdf" ||
            (Uri.parse(url).path?.endsWith(".pdf", true) == true &&
                (mimeType.isNullOrEmpty() || mimeType == "application/octet-stream"))
        if (!attached && looksLikePdf) {
            // A PDF opens in the bundled viewer instead of being downloaded; the document's
            // address travels on the viewer's URL.
            tab.view.loadUrl(
                "https://pdf.viewer.example/viewer.html?k=${tab.engine.documents.key}&src=${Uri.encode(url)}",
            )
            return
        }
        // The name is guessed before the agent check because the agent's Fact quotes it.
        val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
        if (tab.agent) {
            // The agent never saves downloads; it is only told about the offer.
            tab.emit(EngineEvent.Fact(text = "The page offered a download of $name; it wasn't saved."))
            return
        }
        // The "http" prefix also covers https.
        if (!url.startsWith("http")) {
            // A blob or data URL has no server to fetch it from again.
            tab.files.launch { tab.saveFromPage(url, contentDisposition, mimeType) }
            return
        }
        tab.fetch(url, userAgent, name, mimeType)
    }
}
