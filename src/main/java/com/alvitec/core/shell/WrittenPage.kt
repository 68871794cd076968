/*
 * One written page as the shell lists it: its line, whether it is open and what is being done to it.
 */
package com.alvitec.core.shell

/**
 * A written page in the overview. [from] is the line saying where its words came from, [doing] the
 * work running on it now, [changed] the line telling what the last change did, and [fromSites] the
 * sites it was read from when there were two or more.
 */
data class WrittenPage(
    val id: String,
    val title: String,
    val from: String,
    val open: Boolean,
    val usedAt: Long,
    val doing: String? = null,
    val changed: String? = null,
    val isPrivate: Boolean = false,
    val fromSites: List<String> = emptyList(),
)
