/*
 * Binds ownerId and ownerKind to slots 0 and 1, then title and stamp in an order the id picks. Id
 * 0 puts stamp in slot 2 and title in slot 3; every other id uses the reverse order.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class TasksQueriesLambda6(
  private val `value`: Int,
) : (SqlPreparedStatement) -> Unit {
  public lateinit var ownerId: String

  public lateinit var ownerKind: String

  public var stamp: Long = 0L

  public lateinit var title: String

  override fun invoke(stmt: SqlPreparedStatement) {
    when (`value`) {
      0 -> {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindLong(2, stamp)
    stmt.bindString(3, title)
      }
      // Id 1 binds exactly the same way as the else branch.
      1 -> {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, title)
    stmt.bindLong(3, stamp)
      }
      else -> {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, title)
    stmt.bindLong(3, stamp)
      }
    }
  }
}
