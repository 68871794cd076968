/*
 * Stores two longs in mutable fields and writes them into a statement when invoked.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

/** Binds two long parameters at indexes 0 and 1. */
internal class BindTwoLongs : (SqlPreparedStatement) -> Unit {
  var first: Long = 0L
  var second: Long = 0L
  override fun invoke(statement: SqlPreparedStatement) {
    // The SQL placeholders must expect first, then second.
    statement.bindLong(0, first)
    statement.bindLong(1, second)
  }
}
