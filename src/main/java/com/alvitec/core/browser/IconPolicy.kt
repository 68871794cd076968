/*
 * How a site icon lookup ended, and when, so that SiteIcons knows when to try that site again.
 */
package com.alvitec.core.browser

/** The outcomes of an icon lookup and the record of one attempt. */
object IconPolicy {
    /** Found an icon, found the site without one, or could not reach it. */
    enum class Outcome { Found, None, Unreachable }

    /** One icon attempt: when it happened, and how it ended. */
    data class Tried(val at: Long, val outcome: Outcome)
}
