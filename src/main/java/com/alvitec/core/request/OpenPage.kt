package com.alvitec.core.request

import kotlinx.serialization.Serializable

/**
 * One open page cell.
 */
@Serializable
data class OpenPage(
    var id: String,
    /** Display title. */
    var title: String,
    /** Site name. */
    var site: String,
)
