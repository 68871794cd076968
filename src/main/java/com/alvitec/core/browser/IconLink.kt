package com.alvitec.core.browser

/** One `<link rel="icon">` / `apple-touch-icon` or manifest icon, size in px (0 = unknown). */
data class IconLink(
    val href: String,
    val size: Int,
    val touch: Boolean = false,
    val svg: Boolean = false,
    /** Declared purpose includes "maskable" but not "any". Manifest icons only. */
    val maskable: Boolean = false,
)
