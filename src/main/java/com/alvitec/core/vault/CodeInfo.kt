/*
 * Serializable mutable holder for a handle, a source and an age in seconds, each nullable.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class CodeInfo(
    var handle: String?,
    var from: String?,
    var secondsAgo: Long?,
)
