package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** Only `ref` is required; `handle` and `text` may be left out and default to null. */
@Serializable
data class FillMapping(
    val ref: String,
    val handle: String? = null,
    val text: String? = null,
)
