/*
 * A serializable record that pairs an id and title with a mutable open flag.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
data class WrittenLine(
    var id: String,
    var title: String,
    var open: Boolean,
)
