package com.alvitec.core.pages

/** A visit to a page. */
data class Visit(val pageId: String, val url: String, val site: String, val title: String, val at: Long, val id: Long)
