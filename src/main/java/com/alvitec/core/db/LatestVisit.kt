/*
 * Mutable row holder of site, title and timestamp, with empty defaults.
 */
package com.alvitec.core.db

public data class LatestVisit(
  public var site: String = "",
  public var title: String = "",
  public var at: Long = 0L,
)
