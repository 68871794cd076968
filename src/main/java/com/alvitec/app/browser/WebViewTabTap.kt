/*
 * Suspending WebViewTab extension that passes the tap target unchanged to its bridge.
 */
package com.alvitec.app.browser

import com.alvitec.core.browser.Target

suspend fun WebViewTab.tap(target: Target) =
    bridge.tap(target)
