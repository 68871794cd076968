/*
 * Immutable row holder for a custom page; every column is required except conversation, which may
 * be null.
 */
package com.alvitec.core.db

public data class Custom_page(
  public val id: String,
  public val title: String,
  public val overview: String,
  public val origin: String,
  public val read_from: String,
  public val sources: String,
  public val pictures: String,
  public val open_: Long,
  public val used_at: Long,
  public val written_at: Long,
  public val conversation: String?,
)
