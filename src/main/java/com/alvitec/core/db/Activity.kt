/*
 * Mutable row holder for an activity record; picked may be null.
 */
package com.alvitec.core.db

public data class Activity(
  public var id: Long = 0L,
  public var at: Long = 0L,
  public var said: String = "",
  public var picked: String? = null,
)
