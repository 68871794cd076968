/*
 * Suspending WebViewTab extensions each forward one call to bridge and return its result untyped
 * as Any? for callers to cast. requestQuiet alone converts, reading the bridge's Number as Long
 * and capping it at the time since lastRequest: 9000 reported after 2500 elapsed gives 2500.
 */
package com.alvitec.app.browser

import android.os.SystemClock

    internal suspend fun WebViewTab.text() =
        bridge.text()

internal suspend fun WebViewTab.controls() =
        bridge.controls()

internal suspend fun WebViewTab.requestFields() =
        bridge.fields()

internal suspend fun WebViewTab.forms() =
        bridge.forms()

internal suspend fun WebViewTab.snapshot() =
        bridge.snapshot()

internal suspend fun WebViewTab.language() =
        bridge.language()

/**
 * Returns Unit, so callers only wait for the bridge call to finish.
 */
internal suspend fun WebViewTab.original() {
        bridge.original()
    }

internal suspend fun WebViewTab.pauseMedia() {
        bridge.pauseMedia()
    }

internal suspend fun WebViewTab.playMedia() =
        bridge.playMedia()

    /** The quiet time reported by the page, capped at the time elapsed since
     * the last request. */
internal suspend fun WebViewTab.quiet(): Long =
        (bridge.quiet() as Number).toLong()
            .coerceAtMost(SystemClock.elapsedRealtime() - lastRequest)

internal suspend fun WebViewTab.pictures() =
        bridge.pictures()
