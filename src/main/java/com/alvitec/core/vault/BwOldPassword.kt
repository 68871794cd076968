/*
 * Serializable pair of a password and its last-used date string, both defaulting to null.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class BwOldPassword(
    var lastUsedDate: String? = null,
    var password: String? = null,
)
