/*
 * Runs two read queries through the driver, each wrapped in an observable Query. dropped counts
 * dropped_offer rows for a target, and offerByTarget returns every offer row for a target as Offer
 * values. Each public method builds an inner query object that holds the target and a row mapper.
 * execute binds the target as the only parameter, and the listener methods tie observers to a
 * table name.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

internal class MemoryQueries : TransacterImpl {
  constructor(driver: SqlDriver) : super(driver)

  /**
   * count(*) always returns exactly one non-null row, so the assertion holds; a target with no
   * rows gives 0.
   */
  public fun dropped(target: String): Query<Long> = DroppedQuery(target) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns map to Offer by position, so the SELECT column order must match the constructor
   * parameter order.
   */
  public fun offerByTarget(target: String): Query<Offer> = OfferByTargetQuery(target) { cursor ->
    Offer(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
    )
  }

  private inner class DroppedQuery<out T : Any>(
    private val target: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any change notified for dropped_offer re-runs this
     * query, whatever its target.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("dropped_offer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("dropped_offer", listener = listener)
    }

    /**
     * The fixed identifier lets the driver cache the prepared statement, and target binds to the
     * single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      driver.executeQuery(
        identifier = -259280724,
        sql = "SELECT count(*) FROM dropped_offer WHERE target = ?",
        mapper = mapper,
        parameters = 1,
        binders = { bindString(0, target) },
      )

    override fun toString(): String = "Memory.sq:dropped"
  }

  private inner class OfferByTargetQuery<out T : Any>(
    private val target: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("offer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("offer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      driver.executeQuery(
        identifier = -128395472,
        sql = "SELECT offer.id, offer.target, offer.title, offer.icon, offer.action, offer.aliases, offer.origin, offer.at, offer.used_at, offer.uses FROM offer WHERE target = ?",
        mapper = mapper,
        parameters = 1,
        binders = { bindString(0, target) },
      )

    override fun toString(): String = "Memory.sq:offerByTarget"
  }
}
