/*
 * Binds ten values to a prepared statement: eight strings at indices 0 to 7, a long at 8 and a
 * final string at 9, each at its constructor position.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

class VaultQueriesBinder7(
  private val text7: String,
  private val text_1: String,
  private val text_2: String,
  private val text_3: String,
  private val text_4: String,
  private val text_5: String,
  private val text_6: String,
  private val text_7: String,
  private val number: Long,
  private val text_8: String,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(p1: SqlPreparedStatement): Unit {
    p1.bindString(0, text7)
    p1.bindString(1, text_1)
    p1.bindString(2, text_2)
    p1.bindString(3, text_3)
    p1.bindString(4, text_4)
    p1.bindString(5, text_5)
    p1.bindString(6, text_6)
    p1.bindString(7, text_7)
    // The only non-string value sits between two string runs, so a caller must pass it ninth, not
    // last.
    p1.bindLong(8, number)
    p1.bindString(9, text_8)
  }
}
