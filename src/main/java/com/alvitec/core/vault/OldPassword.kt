/*
 * A password an item had before, kept in its secrets' history.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** A replaced [password] and the epoch millisecond it was [replaced]. */
@Serializable
data class OldPassword(
    val replaced: Long,
    val password: String,
)
