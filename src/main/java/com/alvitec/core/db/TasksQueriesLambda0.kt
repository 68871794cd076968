/*
 * Binds seven statement parameters in order from fields that are set beforehand. Every lateinit
 * field must be assigned before invoke, or it throws UninitializedPropertyAccessException.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class TasksQueriesLambda0 : (SqlPreparedStatement) -> Unit {
  public lateinit var ownerId: String

  public lateinit var ownerKind: String

  public lateinit var title: String

  public lateinit var body: String

  public var createdAt: Long = 0L

  public lateinit var note: String

  override fun invoke(stmt: SqlPreparedStatement) {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, title)
    stmt.bindString(3, body)
    stmt.bindLong(4, createdAt)
    // Slot 5 always gets the fixed text "Try again" rather than a field value.
    stmt.bindString(5, "Try again")
    stmt.bindString(6, note)
  }
}
