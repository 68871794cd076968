/*
 * An OkHttp interceptor that copies WebView cookies onto each outgoing request. It looks up the
 * full URL string and proceeds with either the rewritten request or the original one.
 */
package com.alvitec.app.browser

import android.webkit.CookieManager

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the cookies the WebView holds for the request's URL as its
 * `Cookie` header. Requests go out unchanged when there are none or
 * the lookup fails.
 */
internal class WithCookiesInterceptor(
    private val cookies: CookieManager,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // runCatching turns any exception from getCookie into null. header replaces any existing
        // Cookie header.
        val signed =
            runCatching { cookies.getCookie(request.url.toString()) }
                .getOrNull()
                ?.let { request.newBuilder().header("Cookie", it).build() }
        return chain.proceed(signed ?: request)
    }
}
