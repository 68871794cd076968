/*
 * Serializable reference to a stored memory: non-null id, text and source.
 */
package com.alvitec.core.memory

import kotlinx.serialization.Serializable

@Serializable public data class MemoryRef(
  public val id: String,
  public val text: String,
  public val source: String,
)
