/*
 * Sends one GET as the site would, through a shared client, and keeps the site's cookie jar in
 * step with each response.
 */
package com.alvitec.app.video

import android.webkit.CookieManager

/** Requests made on a site's behalf, with its user agent, referer and cookies. */
class SiteHttp(val referer: String, val userAgent: String, val cookies: CookieManager) {

    /** GET through our own client with the site's user agent, referer and cookies; cookies the
     *  response sets are stored back. Throws [FetchFailed] on an unsuccessful status. */
    fun get(url: String): String {
        val request = okhttp3.Request.Builder().url(url)
            .header("User-Agent", userAgent)
            .header("Referer", referer)
        // The Cookie header is added only when the manager holds cookies for this url.
        cookies.getCookie(url)?.let { request.header("Cookie", it) }
        // Set-Cookie values are stored before the status check, so failed responses still update
        // the jar; use closes the response on every path.
        client.newCall(request.build()).execute().use { response ->
            response.headers("Set-Cookie").forEach { cookies.setCookie(url, it) }
            if (!response.isSuccessful) throw FetchFailed("HTTP ${response.code}", response.code)
            return response.body.string()
        }
    }

    private companion object {
        /**
         * Created on first use from HttpClient.ok's builder, so it keeps that client's settings.
         */
        val client: okhttp3.OkHttpClient by lazy { HttpClient.ok.newBuilder().build() }
    }
}
