package com.alvitec.app.browser

import com.alvitec.core.browser.Target

    /** Types [text] into the field identified by [target]. */
internal suspend fun WebViewTab.requestType(target: Target, text: String?): Any? =
        bridge.type(target, text)

    /** Selects [text] in the dropdown identified by [target]. */
internal suspend fun WebViewTab.requestSelect(target: Target, text: String): Any? =
        bridge.select(target, text)
