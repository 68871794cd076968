/*
 * Where a remembered page stands: live in a tab, suspended out of memory, or closed.
 */
package com.alvitec.core.pages

/** The state of a page record. */
enum class PageState {
    Live,
    Suspended,
    Closed;

    /** The stored form, the name in lower case, as the page table keeps it. */
    val key: String get() = name.lowercase()
}
