package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** Extra display fields attached to an item. */
@Serializable
data class BwExtra(
    var tags: List<String>? = null,
    var verified: List<String>? = null,
    var service: String? = null,
    var signInWith: String? = null
)
