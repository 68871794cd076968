package com.alvitec.core.request

import kotlinx.serialization.Serializable

/**
 * Lean page reference: just enough to identify a page and its title.
 * `tab` is optional and `controls` defaults to an empty list.
 */
@Serializable(PageRefSerializer::class)
data class PageRef(
    val url: String,
    val title: String,
    val tab: String? = null,
    val controls: List<Any> = emptyList(),
)
