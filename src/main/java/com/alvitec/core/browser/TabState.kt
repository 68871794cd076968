/*
 * Immutable value for one tab, changed by copying; the defaults describe a finished load (progress
 * 100, zoom 100) with no shield, dialog, find result, requests, focus or failure.
 */
package com.alvitec.core.browser

import com.alvitec.core.security.Shield

data class TabState(
    val url: String,
    val title: String = "",
    val live: Boolean = false,
    val progress: Int = 100,
    val canBack: Boolean = false,
    val canForward: Boolean = false,
    val desktop: Boolean = false,
    val zoom: Int = 100,
    val shield: Shield = Shield.None,
    val dialog: PageDialog? = null,
    val media: Boolean = false,
    val underControls: Boolean = false,
    val background: Int? = null,
    val collapsed: Boolean = false,
    val found: Pair<Int, Int>? = null,
    val asks: Set<Ask> = emptySet(),
    val focus: FieldFocus? = null,
    val failed: LoadFailure? = null,
    val missed: String? = null,
)
