/*
 * Live query for every process row of one kind, ordered by updated from newest to oldest. Each
 * cursor row goes to the mapper supplied at construction. Listeners are attached to the process
 * table, so any write there tells subscribers to run the query again.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class OfKindQuery<out T : Any>(
  private val driver: SqlDriver,
  public val kind: String,
  mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
) : Query<T>(mapper) {
  /**
   * Listens on the whole process table rather than on one kind, so changes to rows of other kinds
   * also notify.
   */
  override fun addListener(listener: Query.Listener) {
    driver.addListener("process", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("process", listener = listener)
  }

  /**
   * Binds kind as the only parameter, at index 0. The identifier is a fixed integer the driver can
   * use to recognize and reuse this statement. Columns come back as id, kind, told, work, created,
   * updated, which is the order the mapper must read.
   */
  override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
    identifier = 2047571345,
    sql = "SELECT process.id, process.kind, process.told, process.work, process.created, process.updated FROM process WHERE kind = ? ORDER BY updated DESC",
    mapper = mapper,
    parameters = 1,
    binders = {
      bindString(0, kind)
    }
  )

  /**
   * Label returned when the query is printed.
   */
  override fun toString(): String = "Processes.sq:ofKind"
}
