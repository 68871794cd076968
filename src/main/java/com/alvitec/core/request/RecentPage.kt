package com.alvitec.core.request

import kotlinx.serialization.Serializable

/** One recent page cell. */
@Serializable
data class RecentPage(
    var title: String,
    var site: String,
    /** Optional URL of the page. */
    var url: String?,
    var ago: String,
)
