package com.alvitec.core.pages

/** Visits grouped by URL. */
data class VisitGroup(val url: String, val site: String, val title: String, val visits: Int, val last: Long, val lastId: Long)
