/*
 * Binds a nullable long at index 0 and a string at index 1.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

class VaultQueriesBinder37(
  private val number: Long?,
  private val text: String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(p1: SqlPreparedStatement): Unit {
    p1.bindLong(0, number)
    p1.bindString(1, text)
  }
}
