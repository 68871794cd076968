/*
 * Mutable row holder for a memory text, its source and timestamp.
 */
package com.alvitec.core.db

public data class Memory(
  public var id: Long = 0L,
  public var text: String = "",
  public var source: String = "",
  public var at: Long = 0L,
)
