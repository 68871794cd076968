/*
 * The limits of a site icon lookup: how long an answer may take, and how much of a page's head
 * and of an icon file is read.
 */
package com.alvitec.app.browser

/** Bounds that [SiteIcons] keeps to when it fetches a page and its icon. */
object SiteIcon {
    /** The longest wait between two reads of an answer. */
    const val IconTimeoutMs = 5_000L

    /** How much of a page is read to find its icon links: enough for the head. */
    const val MaxPageBytes = 256L * 1024

    /** The largest icon file read. */
    const val MaxIconBytes = 1024L * 1024
}
