/*
 * Closed set of check states; only Failed carries data, a reason plus two flags.
 */
package com.alvitec.core.security

sealed interface Shield {
    data object None : Shield
    data object Checking : Shield
    data object Clear : Shield
    data class Failed(val reason: String, val safeBrowsing: Boolean, val continued: Boolean) : Shield
    data object Verified : Shield
}
