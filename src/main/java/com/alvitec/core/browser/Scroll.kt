/*
 * A page's scroll position in view pixels, restored once the page has loaded.
 */
package com.alvitec.core.browser

/** Where a page was scrolled to. */
data class Scroll(val x: Int, val y: Int)
