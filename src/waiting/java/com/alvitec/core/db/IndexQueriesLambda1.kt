/*
 * Every branch casts its argument without checking, so the caller must pass what that classId
 * expects. Branches that read a row take an SqlCursor already on a row and read columns by
 * zero-based index into a row object or a single Long. The other branches take a function of a
 * table name, call it once with a fixed name, and return Unit. A mismatched argument throws
 * ClassCastException. The only state is classId, so one instance can be invoked any number of
 * times.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlCursor

// Row mappers and table-change listeners for the generated queries, selected by classId.
class IndexQueriesLambda1(private val classId: Int) : (Any?) -> Any {
    /**
     * The declared result is Any, so callers cast it back: a row object or Long from a reading
     * branch, Unit from a callback branch.
     */
    override operator fun invoke(cursor: Any?): Any {
        // Each classId from 0 to 28 has its own branch; any other value, including a negative one,
        // falls through to the final branch.
        return when (classId) {
            // Column indices must follow the query's select order, 0 doc_id through 8 updated_at.
            // SQLDelight's SqlCursor returns null for a NULL column, so the !! throws
            // NullPointerException if doc_id, source_database, title, author, path or either
            // timestamp is NULL; only body and label may stay null.
            0 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.Search_doc(
                    doc_id = androidCursor.getLong(0)!!,
                    source_database = androidCursor.getString(1)!!,
                    title = androidCursor.getString(2)!!,
                    body = androidCursor.getString(3),
                    author = androidCursor.getString(4)!!,
                    label = androidCursor.getString(5),
                    path = androidCursor.getString(6)!!,
                    created_at = androidCursor.getLong(7)!!,
                    updated_at = androidCursor.getLong(8)!!,
                )
            }

            // Reads the same nine columns in the same order as branch 0, so a change to one
            // mapping does not reach the other.
            1 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.Search_doc(
                    doc_id = androidCursor.getLong(0)!!,
                    source_database = androidCursor.getString(1)!!,
                    title = androidCursor.getString(2)!!,
                    body = androidCursor.getString(3),
                    author = androidCursor.getString(4)!!,
                    label = androidCursor.getString(5),
                    path = androidCursor.getString(6)!!,
                    created_at = androidCursor.getLong(7)!!,
                    updated_at = androidCursor.getLong(8)!!,
                )
            }

            // Nothing is read from a cursor here; the argument is the function that receives a
            // table name.
            2 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "search_text",
                )
                kotlin.Unit
            }

            // Returns a single non-null Long from column 0; a NULL there throws through !!.
            3 -> (cursor as SqlCursor).let { androidCursor ->
                androidCursor.getLong(0)!!
            }

            // Column 0 must be the source_database string and column 1 the doc_count, in that
            // order.
            4 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.IndexQueries.SiteWeightCountQuery(
                    source_database = androidCursor.getString(0)!!,
                    doc_count = androidCursor.getLong(1)!!,
                )
            }

            // Same shape as branch 2 but passes search_doc instead of search_text.
            5 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "search_doc",
                )
                kotlin.Unit
            }

            // Passes search_text, the same name as branch 2.
            6 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "search_text",
                )
                kotlin.Unit
            }

            // Reads doc_id at 0 and updated_at at 1; both must be non-NULL.
            7 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.IndexQueries.DocIdQuery(
                    doc_id = androidCursor.getLong(0)!!,
                    updated_at = androidCursor.getLong(1)!!,
                )
            }

            // Passes activity; branch 17 passes the same name.
            8 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "activity",
                )
                kotlin.Unit
            }

            // target at column 3 is the only nullable field; a NULL id, at or kind throws.
            9 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.MemoryQueries.ActivitySinceQuery(
                    id = androidCursor.getLong(0)!!,
                    at = androidCursor.getLong(1)!!,
                    kind = androidCursor.getString(2)!!,
                    target = androidCursor.getString(3),
                )
            }

            // Identical to branch 3: a single Long from column 0.
            10 -> (cursor as SqlCursor).let { androidCursor ->
                androidCursor.getLong(0)!!
            }

            // Passes offer; branches 13, 16 and 18 do the same.
            11 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "offer",
                )
                kotlin.Unit
            }

            // Ten columns, 0 id through 9 received_at; source_alias, target_title and target_path
            // may be NULL, and a NULL in any other column throws. Branch 23 reads the same layout.
            12 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.Offer(
                    id = androidCursor.getLong(0)!!,
                    thread_id = androidCursor.getString(1)!!,
                    source_alias = androidCursor.getString(2),
                    target_doc_id = androidCursor.getString(3)!!,
                    target_title = androidCursor.getString(4),
                    target_body = androidCursor.getString(5)!!,
                    target_path = androidCursor.getString(6),
                    lease_expires_at = androidCursor.getLong(7)!!,
                    updated_at = androidCursor.getLong(8)!!,
                    received_at = androidCursor.getLong(9)!!,
                )
            }

            13 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "offer",
                )
                kotlin.Unit
            }

            // Identical to branches 3 and 10.
            14 -> (cursor as SqlCursor).let { androidCursor ->
                androidCursor.getLong(0)!!
            }

            // The only branch that passes dropped_offer.
            15 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "dropped_offer",
                )
                kotlin.Unit
            }

            16 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "offer",
                )
                kotlin.Unit
            }

            17 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "activity",
                )
                kotlin.Unit
            }

            18 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "offer",
                )
                kotlin.Unit
            }

            // Passes memory; branches 21 and 22 repeat it.
            19 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "memory",
                )
                kotlin.Unit
            }

            // Four columns in the order id, key, value, updated_at, none of which may be NULL.
            20 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.MemoryQueries.MemoriesQuery(
                    id = androidCursor.getLong(0)!!,
                    key = androidCursor.getString(1)!!,
                    value = androidCursor.getString(2)!!,
                    updated_at = androidCursor.getLong(3)!!,
                )
            }

            21 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "memory",
                )
                kotlin.Unit
            }

            22 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "memory",
                )
                kotlin.Unit
            }

            // Same ten-column layout and nullability as branch 12.
            23 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.Offer(
                    id = androidCursor.getLong(0)!!,
                    thread_id = androidCursor.getString(1)!!,
                    source_alias = androidCursor.getString(2),
                    target_doc_id = androidCursor.getString(3)!!,
                    target_title = androidCursor.getString(4),
                    target_body = androidCursor.getString(5)!!,
                    target_path = androidCursor.getString(6),
                    lease_expires_at = androidCursor.getLong(7)!!,
                    updated_at = androidCursor.getLong(8)!!,
                    received_at = androidCursor.getLong(9)!!,
                )
            }

            // Passes outbox; branch 26 repeats it.
            24 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "outbox",
                )
                kotlin.Unit
            }

            // version and payload are both read as non-null strings from columns 0 and 1.
            25 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.Outbox(
                    version = androidCursor.getString(0)!!,
                    payload = androidCursor.getString(1)!!,
                )
            }

            26 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "outbox",
                )
                kotlin.Unit
            }

            // url, visits and favicon_id come from columns 0 to 2; a NULL favicon_id throws like
            // any other column here.
            27 -> (cursor as SqlCursor).let { androidCursor ->
                com.alvitec.core.db.PagesQueries.TopSitesQuery(
                    url = androidCursor.getString(0)!!,
                    visits = androidCursor.getLong(1)!!,
                    favicon_id = androidCursor.getLong(2)!!,
                )
            }

            // Passes page for classId 28.
            28 -> run {
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "page",
                )
                kotlin.Unit
            }

            else -> run {
                // Reached for every classId outside 0 to 28, for example 29 or -1, and passes page
                // just as branch 28 does, so an unexpected id is not rejected.
                val effectiveTables = cursor as (kotlin.String) -> kotlin.Unit
                effectiveTables(
                    "page",
                )
                kotlin.Unit
            }
        }
    }
}
