/*
 * Two-way classification of a link target, where each kind names an optional LinkApp.
 */
package com.alvitec.core.browser

sealed class LinkTarget {
    data class Web(
        val app: LinkApp?,
        val leaves: Boolean,
        val trampoline: Boolean,
    ) : LinkTarget()

    /**
     * Only app must be given; the other fields default to false or null.
     */
    data class AppOnly(
        val app: LinkApp?,
        val several: Boolean = false,
        val fallback: String? = null,
        val store: String? = null,
    ) : LinkTarget()
}
