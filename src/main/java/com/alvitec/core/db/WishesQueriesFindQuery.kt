/*
 * Looks up wish rows whose does, kind and value columns all equal the three strings held by the
 * query, binding them in that order to placeholders 0 to 2. Listeners register on the "wish"
 * table, so any write notified for that table makes subscribers re-run execute.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WishesQueriesFindQuery<out T : Any>(
  private val driver: SqlDriver,
  public val does: String,
  public val kind: String,
  public val value: String,
  mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
  override fun addListener(listener: Query.Listener) {
    driver.addListener("wish", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("wish", listener = listener)
  }

  public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1338561249,
      sql = "SELECT wish.id, wish.does, wish.kind, wish.value, wish.title, wish.at FROM wish WHERE does = ? AND kind = ? AND value = ?",
      mapper = mapper,
      parameters = 3
  ) {
    bindString(0, does)
    bindString(1, kind)
    bindString(2, value)
  }

  public override fun toString(): String = "Wishes.sq:find"
}
