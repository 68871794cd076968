/*
 * Serializable record of an optional URI with an optional integer match, both null by default.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class BwUri(
    var uri: String? = null,
    var match: Int? = null,
)
