/*
 * Stores two longs in mutable fields and writes them into a statement when invoked.
 */
package com.alvitec.core.db

import app.cash.sqldelight.driver.android.AndroidStatement

/** Binds two long parameters at indexes 0 and 1. */
internal class BindTwoLongs : (AndroidStatement) -> Unit {
  var first: Long = 0L
  var second: Long = 0L
  override fun invoke(statement: AndroidStatement) {
    // The SQL placeholders must expect first, then second.
    statement.bindLong(0, first)
    statement.bindLong(1, second)
  }
}
