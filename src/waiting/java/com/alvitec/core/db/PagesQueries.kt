/*
 * Runs visit queries that take one numeric parameter through an Android SQLDelight driver. A
 * HistoryQuery needs its queries field and its value set before execute is called. Execute then
 * picks the SQL by classId, binds value as parameter 0 and hands the rows to the mapper.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

public class PagesQueries {
    /**
     * Visit queries with a single numeric parameter; [classId] selects history,
     * repeated sites or top sites.
     */
    public class HistoryQuery<out T : Any>(
            private val classId: Int,
            mapper: (SqlCursor) -> T,
    ) : Query<Any>(mapper) {
        /**
         * Must be assigned before execute, and its driver must be an AndroidSqliteDriver or the
         * cast in execute throws.
         */
        public lateinit var queries: IndexQueries

        /**
         * Acts as the row limit for history and topSites, but as the minimum visit count for
         * repeatedSites.
         */
        public var value: Long = 0

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        when (classId) {
            // With value 3, this returns the three latest visits, and visits with equal at values
            // are ordered by higher id first.
            0 -> (queries.driver as AndroidSqliteDriver).executeQuery(1411029383,
                    "SELECT visit.id, visit.page_id, visit.url, visit.site, visit.title, visit.at FROM visit ORDER BY at DESC, id DESC LIMIT ?",
                    mapper, 1) {
        bindLong(0, value)
}
            // With value 2, only sites visited at least twice are returned, capped at 50
            // regardless of value.
            1 -> (queries.driver as AndroidSqliteDriver).executeQuery(1010329957,
                    "SELECT site, count(*) AS visits FROM visit GROUP BY site HAVING count(*) >= ? ORDER BY visits DESC LIMIT 50",
                    mapper, 1) {
        bindLong(0, value)
}
            else -> (queries.driver as AndroidSqliteDriver).executeQuery(1144639268,
                    "SELECT site, count(*) AS visits, min(id) AS earliest FROM visit GROUP BY site ORDER BY visits DESC, earliest ASC LIMIT ?",
                    mapper, 1) {
        // For topSites, sites tied on visit count are ordered by their smallest visit id, lowest
        // first.
        bindLong(0, value)
}
        }

        override fun toString(): String = when (classId) {
            0 -> "Pages.sq:history"
            1 -> "Pages.sq:repeatedSites"
            else -> "Pages.sq:topSites"
        }
    }
}
