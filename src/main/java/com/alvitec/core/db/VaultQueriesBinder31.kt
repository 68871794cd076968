/*
 * Binds nineteen values to a prepared statement: thirteen strings at indices 0 to 12, a nullable
 * long at 13, two byte arrays at 14 and 15, and three longs at 16 to 18. Each index follows the
 * constructor parameter position, so the parameters must be given in the order the statement's
 * placeholders expect.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

class VaultQueriesBinder31(
  private val text31: String,
  private val text_1: String,
  private val text_2: String,
  private val text_3: String,
  private val text_4: String,
  private val text_5: String,
  private val text_6: String,
  private val text_7: String,
  private val text_8: String,
  private val text_9: String,
  private val text_10: String,
  private val text_11: String,
  private val text_12: String,
  private val number_: Long?,
  private val blob: ByteArray,
  private val blob_: ByteArray,
  private val number_1: Long,
  private val number_2: Long,
  private val number_3: Long,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(p1: SqlPreparedStatement): Unit {
    p1.bindString(0, text31)
    p1.bindString(1, text_1)
    p1.bindString(2, text_2)
    p1.bindString(3, text_3)
    p1.bindString(4, text_4)
    p1.bindString(5, text_5)
    p1.bindString(6, text_6)
    p1.bindString(7, text_7)
    p1.bindString(8, text_8)
    p1.bindString(9, text_9)
    p1.bindString(10, text_10)
    p1.bindString(11, text_11)
    p1.bindString(12, text_12)
    // number_ is the only nullable value and is passed as is, so a null binds SQL NULL at index
    // 13.
    p1.bindLong(13, number_)
    p1.bindBytes(14, blob)
    p1.bindBytes(15, blob_)
    p1.bindLong(16, number_1)
    p1.bindLong(17, number_2)
    p1.bindLong(18, number_3)
  }
}
