/*
 * Pairs a page's URL with its title as a plain value.
 */
package com.alvitec.core.browser

data class PageRef(val url: String, val title: String)
