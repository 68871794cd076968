package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** A button the focused field may press. */
@Serializable
internal data class FillButton(
    val ref: String,
    val name: String,
)
