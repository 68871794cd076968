/*
 * Immutable offer row, filled by position from the offer table's ten selected columns.
 */
package com.alvitec.core.db

public data class Offer(
  public val id: Long,
  public val target: String,
  public val title: String,
  public val icon: String,
  public val action: String,
  public val aliases: String,
  public val origin: String,
  public val at: Long,
  public val used_at: Long,
  public val uses: Long,
)
