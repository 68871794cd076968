/*
 * Binds ownerId and then ownerKind to slots 0 and 1. The when has only an else branch, so the id
 * given at construction never changes the result.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class TasksQueriesLambda8(
  private val `value`: Int,
) : (SqlPreparedStatement) -> Unit {
  public lateinit var ownerId: String

  public lateinit var ownerKind: String

  override fun invoke(stmt: SqlPreparedStatement) {
    when (`value`) {
      else -> {
    stmt.bindString(0, ownerId)
    stmt.bindString(1, ownerKind)
      }
    }
  }
}
