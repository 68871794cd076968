/*
 * Suspending WebViewTab extension that forwards frame and id straight to its bridge's submit.
 */
package com.alvitec.app.browser

suspend fun WebViewTab.submit(frame: String, id: Int) =
    bridge.submit(frame, id)
