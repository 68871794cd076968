/*
 * Passes the asked strings, translated texts and failure flag straight to bridge.
 */
package com.alvitec.app.browser

    internal suspend fun WebViewTab.requestTranslated(
        asked: List<String>,
        texts: Map<String, String>,
        failed: Boolean
    ) {
        bridge.translated(asked, texts, failed)
    }
