/*
 * Mutable row holder pairing a site with an id and timestamp.
 */
package com.alvitec.core.db

public data class LastVisitOf(
  public var id: Long = 0L,
  public var site: String = "",
  public var at: Long = 0L,
)
