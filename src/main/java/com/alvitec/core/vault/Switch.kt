package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * A user's decision that one thing in the rendered page, named by [target],
 * is switched [on] or off.
 */
@Serializable
data class Switch(
  val target: String,
  val on: Boolean,
)
