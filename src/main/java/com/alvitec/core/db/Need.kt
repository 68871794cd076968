/*
 * Immutable row holder for a question tied to a task; tab, ref, target and answer may be null.
 */
package com.alvitec.core.db

public data class Need(
  public val id: String,
  public val task_id: String,
  public val question: String,
  public val reply: String,
  public val options: String,
  public val tab: String?,
  public val ref: String?,
  public val target: String?,
  public val answer: String?,
  public val at: Long,
)
