/*
 * The SQLDelight query binders and the row mapper that R8 merged into PicturesLambda as branches 1
 * and up: the generated database code's own lambdas, which the built AlviTecDb holds in its
 * queries. This file stays out of the build, as the compiled twins do.
 */
package com.alvitec.core.custom

import app.cash.sqldelight.driver.android.AndroidCursor
import app.cash.sqldelight.driver.android.AndroidStatement
import com.alvitec.core.db.CustomQueries
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.MemoryQueries
import com.alvitec.core.db.PagesQueries
import com.alvitec.core.db.ProcessesQueries
import com.alvitec.core.db.WishesQueries

/** PicturesLambda's generated-code branches, by the same class ids. */
internal class PicturesLambdaQueries(private val classId: Int) : (Any?) -> Any? {
    var captured: Any? = null
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            1 -> {
                val query = captured as CustomQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id as String)
            }

            2 -> {
                // Columns 0, 7 and 8 are Longs and 1, 4 and 6 are non-null Strings, where `!!`
                // makes a null throw; columns 2, 3, 5 and 9 may be null.
                val mapper = captured as (kotlin.Long, kotlin.String, kotlin.String?, kotlin.String?, kotlin.String, kotlin.String?, kotlin.String, kotlin.Long, kotlin.Long, kotlin.String?) -> Any?
                val cursor = p1 as AndroidCursor
                return mapper.invoke(
                    cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2), cursor.getString(3), cursor.getString(4)!!, cursor.getString(5), 
                    cursor.getString(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getString(9), 
                )
            }
            3 -> {
                val query = captured as IndexQueries.DocQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.source)
                _stmt.bindString(1, query.ref)
            }
            4 -> {
                val query = captured as IndexQueries.DocQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.source)
                _stmt.bindString(1, query.ref)
            }
            5 -> {
                val query = captured as IndexQueries.MatchInQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.search_text)
                var _argIndex = 1
                // search_text takes index 0, then one source per index from 1 in the set's
                // iteration order, then 200; sources {a, b} give a at 1, b at 2 and 200 at 3, and
                // an empty set puts 200 at 1.
                for (source in query.source as Set<String>) {
                    _stmt.bindString(_argIndex, source)
                    _argIndex++
                }
                _stmt.bindLong(_argIndex, 200L)
            }
            6 -> {
                val query = captured as IndexQueries.MatchInWithinQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.search_text)
                var _argIndex = 1
                for (source in query.source as Set<String>) {
                    _stmt.bindString(_argIndex, source)
                    _argIndex++
                }
                // at, at_ and 200 follow the last source, so with two sources they land at 3, 4
                // and 5.
                _stmt.bindLong(_argIndex, query.at)
                _stmt.bindLong(_argIndex + 1, query.at_)
                _stmt.bindLong(_argIndex + 2, 200L)
            }
            7 -> {
                val query = captured as IndexQueries.MatchQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.search_text)
                // Unlike branch 5 there is no source list, so 200 sits at the fixed index 1.
                _stmt.bindLong(1, 200L)
            }
            8 -> {
                val query = captured as IndexQueries.RecentQuery
                val _stmt = p1 as AndroidStatement
                var _argIndex = 0
                // Sources start at index 0 here, so value follows at the count of sources: three
                // sources put it at 3, none at 0.
                for (source in query.source as Collection<String>) {
                    _stmt.bindString(_argIndex, source)
                    _argIndex++
                }
                _stmt.bindLong(_argIndex, query.value)
            }
            9 -> {
                val query = captured as IndexQueries.RecentWithinQuery
                val _stmt = p1 as AndroidStatement
                var _argIndex = 0
                for (source in query.source as Collection<String>) {
                    _stmt.bindString(_argIndex, source)
                    _argIndex++
                }
                // Same layout as branch 8, with at and at_ placed between the sources and value.
                _stmt.bindLong(_argIndex, query.at)
                _stmt.bindLong(_argIndex + 1, query.at_)
                _stmt.bindLong(_argIndex + 2, query.value)
            }
            10 -> {
                val query = captured as CustomQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                var _argIndex = 0
                (query.id as List<*>).forEach {
                    _stmt.bindString(_argIndex, it as String)
                    _argIndex++
                }
            }
            11 -> {
                val query = captured as IndexQueries.MatchQuery
                val _stmt = p1 as AndroidStatement
                // Same query type as branch 7, but only search_text is bound and no 200 follows.
                _stmt.bindString(0, query.search_text)
            }
            12 -> {
                val query = captured as WishesQueries.GetQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindLong(0, query.id)
            }
            13 -> {
                val query = captured as WishesQueries.GetQuery
                val _stmt = p1 as AndroidStatement
                // A constant 0 is bound ahead of the id, so the id takes index 1.
                _stmt.bindLong(0, 0L)
                _stmt.bindLong(1, query.id)
            }
            14 -> {
                val query = captured as MemoryQueries.DroppedQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.target)
            }
            15 -> {
                val query = captured as MemoryQueries.DroppedQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.target)
            }
            16 -> {
                val query = captured as PagesQueries.HistoryQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindLong(0, query.value)
            }
            17 -> {
                val query = captured as IndexQueries.MatchInQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.search_text)
                // Here source is a single String bound at 1, not a set spread out from 1 as in
                // branch 5.
                _stmt.bindString(1, query.source as String)
            }
            18 -> {
                val query = captured as PagesQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id)
            }
            19 -> {
                val query = captured as PagesQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id)
            }
            20 -> {
                val query = captured as PagesQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id)
            }
            21 -> {
                val query = captured as PagesQueries.HistoryQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindLong(0, query.value)
            }
            22 -> {
                val query = captured as PagesQueries.HistoryQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindLong(0, query.value)
            }
            23 -> {
                val query = captured as IndexQueries.RecentQuery
                val _stmt = p1 as AndroidStatement
                // Like branch 8 with exactly one source: it fills index 0 and value takes 1.
                _stmt.bindString(0, query.source as String)
                _stmt.bindLong(1, query.value)
            }
            24 -> {
                val query = captured as PagesQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id)
            }
            25 -> {
                val query = captured as PagesQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id)
            }
            26 -> {
                val query = captured as PagesQueries.VisitsSinceQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindLong(0, query.id)
                _stmt.bindLong(1, query.value)
            }
            27 -> {
                val query = captured as ProcessesQueries.OfKindQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.kind)
            }
            28 -> {
                val query = captured as ProcessesQueries.OfKindQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.kind)
            }
            else -> {
                // Any classId outside 0 to 28, negative ones included, lands here and binds just
                // as branch 1 does.
                val query = captured as CustomQueries.PageQuery
                val _stmt = p1 as AndroidStatement
                _stmt.bindString(0, query.id as String)
            }
        }
        // Every binding branch yields Unit; branch 2 returns its row earlier.
        return Unit
    }
}
