package com.alvitec.app.browser

import com.alvitec.core.browser.Target

    /** Types [text] into the field identified by [target]. */
internal suspend fun WebViewTab.type(target: Target, text: String) =
        bridge.type(target, text)

    /** Selects [text] in the dropdown identified by [target]. */
internal suspend fun WebViewTab.select(target: Target, text: String) =
        bridge.select(target, text)
