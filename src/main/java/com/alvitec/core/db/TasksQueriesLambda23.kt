/*
 * Binds nine parameters in one of two slot layouts, picked by the id given at construction. extra
 * and note are untyped fields, so each branch casts them to the types its layout needs.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement
import java.io.Serializable

internal class TasksQueriesLambda23(
  private val `value`: Int,
) : (SqlPreparedStatement) -> Unit {
  public lateinit var ownerId: String

  public lateinit var ownerKind: String

  public lateinit var title: String

  public lateinit var body: String

  public lateinit var label: String

  public lateinit var state: String

  public lateinit var extra: Any

  public lateinit var note: Serializable

  public var stamp: Long = 0L

  override fun invoke(stmt: SqlPreparedStatement) {
    when (`value`) {
      0 -> {
    // Layout 0 needs extra and note to be strings. Any other type throws ClassCastException here.
    val type = extra as String
    val trigger = note as String
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, title)
    stmt.bindString(3, body)
    stmt.bindString(4, label)
    stmt.bindString(5, state)
    stmt.bindString(6, type)
    stmt.bindString(7, trigger)
    stmt.bindLong(8, stamp)
      }
      else -> {
    // Every other id needs extra to be a Long and note to be a ByteArray, which may be null. In
    // this layout state moves to the last slot, 8.
    val freq = extra as Long
    val day = note as ByteArray?
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, title)
    stmt.bindString(3, body)
    stmt.bindString(4, label)
    stmt.bindLong(5, freq)
    stmt.bindBytes(6, day)
    stmt.bindLong(7, stamp)
    stmt.bindString(8, state)
      }
    }
  }
}
