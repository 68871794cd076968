package com.alvitec.core.custom

import com.alvitec.core.shell.WrittenFrom

/** A saved custom page. */
data class CustomPage(
    val id: String,
    val title: String,
    val overview: String,
    val origin: WrittenFrom,
    /** Where its words came from. */
    val read: List<SourceLink>,
    val sources: List<SourceLink>,
    val pictures: Map<String, String>,
    val open: Boolean,
    val usedAt: Long,
    val writtenAt: Long,
    val conversation: String?,
    val isPrivate: Boolean,
) {
    /** [read] and [sources] together, one entry per url. */
    val from: List<SourceLink> get() = (read + sources).distinctBy { it.url }
}
