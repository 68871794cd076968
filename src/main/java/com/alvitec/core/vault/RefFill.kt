package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * A field reference: the [ref] name and the vault [handle] it points at.
 */
@Serializable
data class RefFill(
    var ref: String,
    var handle: String,
)
