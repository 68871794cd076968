/*
 * Gates every request and navigation of the renderer WebView. Only https URLs on the internal host
 * are passed to Renderer.loader. Anything it declines is reported through refused and answered
 * with an empty 403, and every response carries a strict content policy. Navigations are never
 * performed by the WebView itself: user taps to outside http(s) pages go to onLink, and
 * navigations without a gesture go to refused.
 */
package com.alvitec.app.custom

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/** The policy around the renderer: our URLs, and nothing else; a tap leaves only if the reader made it. */
internal class RendererClient(
    private val renderer: Renderer, private val refused: (Uri) -> Unit,
    private val onLink: (String) -> Unit
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val url = request.url
        val response = if (url.scheme == "https" && url.host == "custom.alvitec.internal")
            renderer.loader.shouldInterceptRequest(url) else null
        if (response == null) refused(url)
        return (response ?: WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0))
        )).apply {
            // Existing headers are kept, but these keys overwrite any of the same name; scripts
            // may only come from the host, never inline.
            responseHeaders = (responseHeaders ?: emptyMap()) + mapOf(
                "Content-Security-Policy" to
                    "default-src 'none'; style-src 'self' 'unsafe-inline'; script-src 'self'; font-src 'self'; img-src 'self' data:; form-action 'none'; base-uri 'none'; frame-ancestors 'none'",
                "X-DNS-Prefetch-Control" to "off", "Referrer-Policy" to "no-referrer",
                "X-Content-Type-Options" to "nosniff", "Cache-Control" to "no-store"
            )
        }
    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (request.hasGesture() && request.isForMainFrame && (url.scheme == "https" || url.scheme == "http") &&
            url.host != "custom.alvitec.internal") onLink("$url")
        else if (!request.hasGesture()) refused(url)
        // Always true, so the WebView never navigates on its own; a tapped internal or non-web
        // link is dropped silently.
        return true
    }
}
