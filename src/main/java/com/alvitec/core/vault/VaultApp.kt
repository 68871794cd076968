package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** One app an item applies to: its name and package. */
@Serializable
data class VaultApp(
    var name: String,
    var `package`: String,
)
