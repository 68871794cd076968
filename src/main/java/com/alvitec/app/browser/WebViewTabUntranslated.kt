/*
 * Forwards chars, newest and the nullable to unchanged to bridge, returning its result.
 */
package com.alvitec.app.browser

    internal suspend fun WebViewTab.untranslated(
        chars: Int,
        newest: Boolean,
        to: String
    ) = bridge.untranslated(chars, newest, to)
