/*
 * These are page queries through the tab's bridge. read returns null at once for a destroyed tab
 * and gives up after two seconds.
 */
package com.alvitec.app.browser

import kotlinx.coroutines.withTimeoutOrNull

/** Asks the page bridge whether the page contains [marker]. */
internal suspend fun WebViewTab.contains(marker: String): Boolean? =
    bridge.contains(marker)

/** `null` when the tab is destroyed or no answer comes within two seconds. */
internal suspend fun WebViewTab.read(marker: String): String? {
    if (destroyed) return null
    return withTimeoutOrNull(2000L) { bridge.read(marker) }
}
