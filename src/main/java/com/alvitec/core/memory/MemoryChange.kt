/*
 * Serializable memory edit carrying text and source; its id may be null.
 */
package com.alvitec.core.memory

import kotlinx.serialization.Serializable

@Serializable public data class MemoryChange(
  public val id: String?,
  public val text: String,
  public val source: String,
)
