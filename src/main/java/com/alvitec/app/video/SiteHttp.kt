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
            if (!response.isSuccessful) throw FetchFailed("HTTP ${response.code}").apply { code = response.code }
            return response.body.string()
        }
    }

    companion object {
        /** One client for every site request, created on first use. */
        val client: okhttp3.OkHttpClient by lazy { okhttp3.OkHttpClient() }

        /** The byte size a HEAD request reports for [url], sent as the site would; null when the
         *  request fails or the size isn't given. */
        fun size(url: String, userAgent: String, referer: String): Long? = runCatching {
            val request = okhttp3.Request.Builder().url(url).head()
                .header("User-Agent", userAgent).header("Referer", referer).build()
            client.newCall(request).execute().use { response ->
                response.header("Content-Length")?.toLongOrNull()?.takeIf { response.isSuccessful }
            }
        }.getOrNull()
    }
}
