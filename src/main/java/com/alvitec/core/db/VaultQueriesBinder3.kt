/*
 * Binds two strings and a long to parameters 0, 1 and 2, in constructor order.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

class VaultQueriesBinder3(
  private val text: String,
  private val number: Long,
  private val text_: String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(p1: SqlPreparedStatement): Unit {
    p1.bindString(0, text)
    p1.bindLong(1, number)
    p1.bindString(2, text_)
  }
}
