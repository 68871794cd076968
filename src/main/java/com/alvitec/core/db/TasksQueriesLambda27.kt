/*
 * Binds eight parameters from the fields. The fixed text "task" goes into slot 2, so title, body
 * and label shift to slots 3 to 5.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class TasksQueriesLambda27 : (SqlPreparedStatement) -> Unit {
  public lateinit var ownerId: String

  public lateinit var ownerKind: String

  public lateinit var title: String

  public lateinit var body: String

  public lateinit var label: String

  public var stampA: Long = 0L

  public var stampB: Long = 0L

  override fun invoke(stmt: SqlPreparedStatement) {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
    stmt.bindString(2, "task")
    stmt.bindString(3, title)
    stmt.bindString(4, body)
    stmt.bindString(5, label)
    // The two timestamps are bound last, with stampA before stampB.
    stmt.bindLong(6, stampA)
    stmt.bindLong(7, stampB)
  }
}
