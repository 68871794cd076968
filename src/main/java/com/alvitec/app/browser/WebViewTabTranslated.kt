/*
 * Passes the asked strings, translated texts and failure flag straight to bridge.
 */
package com.alvitec.app.browser

    internal suspend fun WebViewTab.translated(
        asked: List<Int>,
        texts: Map<Int, String>,
        failed: Boolean
    ) {
        bridge.translated(asked, texts, failed)
    }
