/*
 * An immutable record with Long id and at values plus does, kind, value_ and title strings.
 */
package com.alvitec.core.db

data class Wish (
  val id: Long,
  val does: String,
  val kind: String,
  val value_: String,
  val title: String,
  val at: Long
)
