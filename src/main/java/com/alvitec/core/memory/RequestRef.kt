/*
 * Serializable mutable record of two required strings and a nullable picked value.
 */
package com.alvitec.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class RequestRef(
    var at: String,
    var said: String,
    var picked: String?,
)
