/*
 * The host a page address names, as lines and searches show it: "https://www.a.com/b" gives
 * "a.com"; text that is no http(s) address gives null.
 */
package com.alvitec.core.browser

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The address's host without a leading "www.", or null. */
fun hostOf(url: String): String? = url.toHttpUrlOrNull()?.host?.removePrefix("www.")
