/*
 * Live query for the process row with one id. It uses the same process-table listener scheme as
 * the kind query, so any write to that table re-notifies subscribers.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ProcessQuery<out T : Any>(
  private val driver: SqlDriver,
  public val id: String,
  mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
) : Query<T>(mapper) {
  /**
   * Registration covers every process row, so an update to a different id also notifies.
   */
  override fun addListener(listener: Query.Listener) {
    driver.addListener("process", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("process", listener = listener)
  }

  /**
   * Binds id at index 0. If no row has that id, the cursor holds no rows. Selected columns follow
   * the same order as the kind query.
   */
  override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
    identifier = 314315689,
    sql = "SELECT process.id, process.kind, process.told, process.work, process.created, process.updated FROM process WHERE id = ?",
    mapper = mapper,
    parameters = 1,
    binders = {
      bindString(0, id)
    }
  )

  override fun toString(): String = "Processes.sq:process"
}
