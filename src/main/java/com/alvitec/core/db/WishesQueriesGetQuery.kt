/*
 * Defines three parameterised reads over a SqlDriver: a wish by id, the words stored for one
 * search_text docid, and activity rows after a given id. Each query keeps its bound values as
 * fields, registers listeners only on the one table it reads, and binds those fields to zero-based
 * placeholder indexes each time execute runs.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WishesQueriesGetQuery<out T : Any>(
  private val driver: SqlDriver,
  public val id: Long,
  mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
  override fun addListener(listener: Query.Listener) {
    driver.addListener("wish", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("wish", listener = listener)
  }

  public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -926651090,
      sql = "SELECT wish.id, wish.does, wish.kind, wish.value, wish.title, wish.at FROM wish WHERE id = ?",
      mapper = mapper,
      parameters = 1
  ) {
    bindLong(0, id)
  }

  public override fun toString(): String = "Wishes.sq:get"
}

public class IndexQueriesTextWordsQuery<out T : Any>(
  private val driver: SqlDriver,
  public val docid: Long,
  mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
  /**
   * Only writes notified for search_text reach these listeners; changes to other tables do not
   * re-run this query.
   */
  override fun addListener(listener: Query.Listener) {
    driver.addListener("search_text", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("search_text", listener = listener)
  }

  public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -1879520415,
      sql = "SELECT words FROM search_text WHERE docid = ?",
      mapper = mapper,
      parameters = 1
  ) {
    bindLong(0, docid)
  }

  public override fun toString(): String = "Index.sq:textWords"
}

public class MemoryQueriesActivitySinceQuery<out T : Any>(
  private val driver: SqlDriver,
  public val id: Long,
  public val limit: Long,
  mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
  override fun addListener(listener: Query.Listener) {
    driver.addListener("activity", listener = listener)
  }

  override fun removeListener(listener: Query.Listener) {
    driver.removeListener("activity", listener = listener)
  }

  /**
   * Pages forward through activity: rows with id strictly greater than the given id, lowest first,
   * at most limit of them. Passing the last id seen as the next id continues where the previous
   * page ended, e.g. id 40 and limit 10 returns up to ten rows with ids above 40.
   */
  public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 637241687,
      sql = "SELECT activity.id, activity.at, activity.said, activity.picked FROM activity WHERE id > ? ORDER BY id LIMIT ?",
      mapper = mapper,
      parameters = 2
  ) {
    bindLong(0, id)
    bindLong(1, limit)
  }

  public override fun toString(): String = "Memory.sq:activitySince"
}
