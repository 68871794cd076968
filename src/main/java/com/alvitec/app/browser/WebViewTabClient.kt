/*
 * Turns one tab's WebView callbacks into engine events and keeps the tab's per-page state in step
 * with navigation: shown address, title flag, media list, quiet and trying URLs, and the link
 * chain. onPageStarted resets that state, and onPageFinished and doUpdateVisitedHistory later
 * report title, progress and back/forward state. Load failures and certificate errors try the
 * tab's fallBack before anything is reported. shouldOverrideUrlLoading records whether a load came
 * from a tap or a script, lets the tab claim links, and moves main-frame http loads to their
 * secure form. shouldInterceptRequest serves the bundled PDF viewer and fetches its PDFs through
 * the engine's HTTP client.
 */
package com.alvitec.app.browser

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.LinkChain
import com.alvitec.core.browser.LinkStart

import java.io.ByteArrayInputStream

import kotlin.collections.emptyMap

import okhttp3.Request

internal class WebViewTabClient(private val tab: WebViewTab) : WebViewClientCompat() {
    // WebViewClient for a tab: page events reach the tab through emit;
    // requests to the PDF viewer host are answered here.
    override fun doUpdateVisitedHistory(view: WebView, shownUrl: String, isReload: Boolean) {
        var shownUrl = shownUrl
        tab.engine.documents
        if (shownUrl.startsWith("https://pdf.viewer.example/viewer.html")) {
            // A viewer address is reported as its src parameter, so viewer.html?src=X shows as X.
            // Without src, the viewer address itself is kept.
            shownUrl = Uri.parse(shownUrl).getQueryParameter("src") ?: shownUrl
        }
        // Only a real change of address clears the media list and emits Address. An update to the
        // same shown URL, such as a reload, only refreshes back/forward state below.
        if (shownUrl != tab.shownUrl) {
            tab.shownUrl = shownUrl
            tab.media.clear()
            tab.emit(EngineEvent.Address(url = shownUrl))
        }
        val canBack: Boolean = tab.view.canGoBack()
        val canForward: Boolean = tab.view.canGoForward()
        tab.emit(EngineEvent.History(canBack = canBack, canForward = canForward))
    }

    override fun onPageFinished(view: WebView, url: String) {
        // The trying pair's first element is a URL under trial. It is cleared once that exact URL
        // finishes loading.
        if (tab.trying?.first == url) tab.trying = null
        // titled is reset in onPageStarted, so each page emits at most one Title. A blank title,
        // or one equal to the URL, is skipped so a later finish can still report a real one.
        if (!tab.titled) {
            val title: String? = view.title
            if (title != null && title.isNotBlank() && title != url) {
                tab.emit(EngineEvent.Title(title = title))
                tab.titled = true
            }
        }
        // This pairs with the Progress(10) sent from onPageStarted.
        tab.emit(EngineEvent.Progress(100))
        val canBack: Boolean = tab.view.canGoBack()
        val canForward: Boolean = tab.view.canGoForward()
        tab.emit(EngineEvent.History(canBack = canBack, canForward = canForward))
    }

    override fun onPageStarted(view: WebView, shownUrl: String, favicon: Bitmap?) {
        var shownUrl = shownUrl
        val engine: WebViewEngine = tab.engine
        // quiet survives only while the starting page is that same URL. While it holds,
        // onReceivedError drops errors for it.
        if (shownUrl != tab.quiet) {
            tab.quiet = null
        }
        // Prompts held for this tab's id are dropped, and autofill runs again, on every page
        // start.
        tab.engine.prompts.dropApp(tab.spec.id)
        tab.autofill()
        engine.documents
        // The viewer address is unwrapped the same way as in doUpdateVisitedHistory, so both
        // callbacks agree on shownUrl.
        if (shownUrl.startsWith("https://pdf.viewer.example/viewer.html")) {
            shownUrl = Uri.parse(shownUrl).getQueryParameter("src") ?: shownUrl
        }
        tab.shownUrl = shownUrl
        tab.media.clear()
        // Clearing titled lets onPageFinished emit the new page's title.
        tab.titled = false
        tab.emit(EngineEvent.Document(url = tab.shownUrl))
        tab.emit(EngineEvent.Progress(10))
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
        // Errors from subresources never reach the tab.
        if (!request.isForMainFrame()) return
        // Without the description feature, every failure reports the plain reason "error".
        val reason =
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION))
                error.description.toString()
            else "error"
        val url = request.url.toString()
        // An error on the quiet URL is dropped with no fallback and no event.
        if (url == tab.quiet) return
        // A reason listed in NO_FALLBACK skips the fallback attempt.
        val quirk = WebViewTab.NO_FALLBACK.any {
            val s: String = it
            reason.contains(s)
        }
        // A true result from fallBack means the tab took over the load, so no failure is emitted.
        if (!quirk && tab.fallBack(url)) return
        // A failed plain-http load takes its host out of the http-only set.
        if (request.url.scheme == "http") {
            request.url.host?.lowercase()?.let { tab.engine.httpOnly.remove(it) }
        }
        tab.emit(EngineEvent.LoadFailed(url = url, reason = reason))
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Only 404 and 410 on the main frame emit Missing. Every other status passes without an
        // event.
        if (request.isForMainFrame && (response.statusCode == 404 || response.statusCode == 410))
            tab.emit(EngineEvent.Missing(url = request.url.toString()))
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, e: SslError) {
        // The load is always cancelled first, so an invalid certificate never loads. fallBack may
        // then try another address; otherwise a Fact names the host.
        handler.cancel()
        if (tab.fallBack(e.url)) return
        val host = Uri.parse(e.url).host
        tab.emit(EngineEvent.Fact(text = "The certificate for $host isn't valid, so it wasn't loaded."))
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        tab.emit(EngineEvent.Gone)
        // Returning true reports the crash as handled, which keeps the app running. This WebView
        // cannot be used again afterwards.
        return true
    }

    override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, safeBrowsing: SafeBrowsingResponseCompat) {
        // A frame's hit goes back to safety at once; a main-frame hit is
        // held on the tab and reported.
        if (!request.isForMainFrame) {
            safeBrowsing.backToSafety(false)
            tab.emit(EngineEvent.Fact(text = "Safe Browsing blocked a frame from ${request.url.host}."))
            return
        }
        // A response still held from the previous hit goes back to safety.
        tab.safeBrowsing?.backToSafety(false)
        // Only one main-frame response is held at a time. It stays on the tab for a later
        // decision.
        tab.safeBrowsing = safeBrowsing
        // Codes 1 to 4 get a name; any other code reads as "a threat".
        val threat = when (threatType) {
            1 -> "malware"
            2 -> "phishing"
            3 -> "unwanted software"
            4 -> "billing fraud"
            else -> "a threat"
        }
        tab.emit(EngineEvent.SafeBrowsing(url = request.url.toString(), threat = threat))
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Time of the latest subresource request.
        if (!request.isForMainFrame) tab.lastRequest = SystemClock.elapsedRealtime()
        // Media subresource URLs are kept, the newest 300.
        if (!request.isForMainFrame && WebViewTab.MEDIA.containsMatchIn(request.url.path ?: "")) {
            // The deque keeps the newest entries: the 301st URL added pushes out the oldest.
            tab.media.addLast(request.url.toString())
            while (tab.media.size > 300) tab.media.pollFirst()
        }
        val documents = tab.engine.documents
        val url = request.url
        val cookies: CookieManager = tab.cookies
        val userAgent: String = tab.userAgent

        // Requests to any other host return null, and WebView loads them itself. The timing and
        // media steps above still run for every request.
        if (url.host != "pdf.viewer.example") return null
        val path = url.path
        return when (path) {
            "/viewer.html", "/viewer.js", "/pdf.min.mjs", "/pdf.worker.min.mjs" -> {
                // The viewer's own files come from the pdfjs assets.
                val name = path.removePrefix("/")
                // viewer.html is served as text/html, and the script and module files as
                // text/javascript.
                val mime = if (name.endsWith(".html")) "text/html" else "text/javascript"
                WebResourceResponse(mime, "utf-8", documents.context.assets.open("pdfjs/$name"))
            }
            "/file" -> {
                // Only requests carrying the current documents key reach the network fetch; all
                // others get the refused response.
                if (url.getQueryParameter("k") != documents.key)
                    Documents.refused()
                else {
                    val src = url.getQueryParameter("src") ?: ""
                    val uri = Uri.parse(src)
                    // Only http and https sources are fetched. A missing src parses with no scheme
                    // and is refused.
                    if (uri.scheme != "https" && uri.scheme != "http")
                        Documents.refused()
                    else try {
                        // Fetched with the tab's User-Agent and cookies.
                        val response = documents.http.newCall(Request.Builder().url(src).header("User-Agent", userAgent).apply {
                            // A Cookie header is added only when the cookie manager holds cookies
                            // for src.
                            cookies.getCookie(src)?.let { header("Cookie", it) }
                        }.build()).execute()
                        // The upstream status is passed through as is, even when it isn't 2xx, and
                        // the type is always application/pdf. An empty reason phrase becomes "OK",
                        // because WebResourceResponse rejects empty phrases.
                        WebResourceResponse(
                            "application/pdf", null, response.code,
                            response.message.ifEmpty { "OK" }, emptyMap(),
                            response.body.byteStream()
                        )
                    } catch (e: Exception) {
                        // Any exception while fetching becomes an empty 502 response.
                        WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                }
            }
            else -> Documents.refused()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Agent tabs never hand web links to tab.link and never open non-web links.
        val agent: Boolean = tab.agent
        val scheme: String? = request.url.scheme?.lowercase()
        // What caused this load: a tap, or a script. A main-frame load
        // records its cause on the tab's link chain.
        val start =
            if (request.isForMainFrame) {
                val chain: LinkChain = tab.chain
                val hasGesture = request.hasGesture()
                val swiped = tab.swiped()
                // Redirects don't touch the chain, so a tap-started load stays a tap through its
                // redirects.
                if (request.isRedirect) {
                    // A redirect keeps the cause of the load it continues.
                    chain.start
                } else {
                    // chain.at moves only on a tap, so the window below is measured from the tap
                    // itself.
                    val ts: Long = UptimeClock()
                    // A gesture counts as a tap only when the tab reports no swipe.
                    val cause = when {
                        hasGesture && !swiped -> {
                            chain.at = ts
                            LinkStart.Tap
                        }
                        // Without a touch since, a load within 15 seconds
                        // of the last tap keeps that tap's cause.
                        !chain.touched && ts - chain.at < 15000L ->
                            chain.start

                        else -> LinkStart.Script
                    }
                    // Every non-redirect main-frame load overwrites the cause and clears touched.
                    chain.also {
                        it.start = cause
                        it.touched = false
                    }
                    cause
                }
            } else if (request.hasGesture() && !tab.swiped()) {
                LinkStart.Tap
            } else {
                LinkStart.Script
            }
        if (scheme in WebViewTab.WEB_SCHEMES) {
            // A true result from tab.link means the tab took the link, and WebView must not load
            // it.
            if (request.isForMainFrame && !agent && (scheme == "http" || scheme == "https") && tab.link(request.url, start)) return true
            val url = request.url.toString()
            if (request.isForMainFrame && scheme == "http") {
                val from: String? = tab.trying?.first
                val then: String? = tab.lastTry?.first
                // secure returns the https form. An unchanged URL means no upgrade applies and the
                // http load proceeds.
                val to: String = tab.secure(url)
                if (to != url) {
                    // Try the https form instead, unless that was just tried.
                    val own = if (request.isRedirect) {
                        // For a redirect, the upgrade happens unless the redirect stays on the
                        // host of the URL being tried. This keeps an https-to-http redirect from
                        // bouncing back. For a fresh load, the upgrade is skipped only when the
                        // https form was the last try and is already shown.
                        from?.let { Uri.parse(it).host } != request.url.host
                    } else to != then || tab.shownUrl != to
                    if (own) {
                        view.loadUrl(to)
                        return true
                    }
                    // The http load goes through; outside private tabs its
                    // host is added to the http-only set.
                    tab.trying = null
                    if (!tab.spec.private) {
                        request.url.host?.lowercase()?.let { tab.engine.httpOnly.add(it) }
                    }
                }
            }
            return false
        }

        // An agent tab never hands a non-web link to another app.
        if (agent) {
            // Returning true stops WebView from loading the link itself.
            tab.emit(EngineEvent.Fact(text = "Refused to open a $scheme: link in another app."))
            return true
        }

        // The result of link is ignored. Returning true means WebView never loads a non-web
        // scheme.
        tab.link(request.url, start)
        return true
    }
}
