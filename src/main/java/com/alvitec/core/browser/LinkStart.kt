/*
 * How the current chain of links began: AlviTec loaded it, the person tapped, or a script moved on.
 */
package com.alvitec.core.browser

/** How a chain of links began. */
enum class LinkStart { AlviTec, Tap, Script }
