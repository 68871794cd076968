/*
 * Serializable mutable record of a URL, its title, visit count and last value.
 */
package com.alvitec.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class VisitRef(
    var url: String,
    var title: String,
    var visits: Int,
    var last: String,
)
