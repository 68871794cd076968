/*
 * Holds per-frame bridge state and a press result as plain mutable holders with no logic; every
 * field starts null or false until assigned.
 */
package com.alvitec.app.browser

import androidx.webkit.internal.JavaScriptReplyProxyImpl

/**
 * State the JavaScript bridge keeps about the page inside this window.
 */
class PageBridge {
    /**
     * What the bridge holds for each frame: the reply proxy that reaches
     * it, whether it is the top frame, its set of asks, and whether
     * anything in it is playing.
     */
    class Frame {
        /**
         * Null until a proxy is assigned, so callers must check before replying.
         */
        var proxy: JavaScriptReplyProxyImpl? = null
        var top = false
        /**
         * Null stays distinct from an empty set.
         */
        var asks: Set<String>? = null
        var playing = false
    }

    /** What a press on the page found, as one value. */
    data class Press(
        var link: String? = null,
        var image: String? = null,
        var held: Boolean = false,
        var video: String? = null,
        var streamed: Boolean = false,
    )
}
