/*
 * Packs many unrelated one-argument functions into one class: the constructor's classId fixes a
 * branch, and each invoke casts its argument to the type that branch expects, so pairing an id
 * with the wrong argument fails with ClassCastException. Cursor branches either map the current
 * row or loop over all rows themselves and wrap the list in QueryResult.Value. Other branches
 * quote or mark text, redact pattern matches, set JSON builder flags or pass a table name to a
 * listener.
 */
package com.alvitec.core.relay

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import com.alvitec.core.db.VaultQueriesGrantsOfFactory
import com.alvitec.core.db.WishesAllMapper
import com.alvitec.core.db.WishesFindMapper
import com.alvitec.core.lookup.Summary
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.LocalSchema
import kotlinx.serialization.json.JsonBuilder

/** Shared function object; [classId] selects which small callback, row mapper
 *  or string formatter [invoke] runs. */
class TurnLambda(val classId: Int) : Function1<Any, Any> {
    /**
     * Every branch must yield a value, so branches that only cause side effects end in Unit.
     */
    override fun invoke(p1: Any): Any = when (classId) {
        0 -> run { p1 as RelayEvent.Searched; Unit }
        1 -> run { p1 as (String) -> Unit; p1.invoke("vault_item"); }
        // Single-row mappers read column 0 and assert it non-null, so a SQL NULL there throws
        // NullPointerException.
        2 -> (p1 as SqlCursor).getString(0)!!
        3 -> (p1 as SqlCursor).getString(0)!!
        4 -> run { p1 as SqlCursor; VaultQueriesGrantsOfFactory(p1.getString(0)!!, p1.getString(1)!!, p1.getLong(2)!!) }
        5 -> run { p1 as (String) -> Unit; p1.invoke("vault_item"); }
        6 -> run { p1 as (String) -> Unit; p1.invoke("vault_item"); }
        7 -> run { p1 as (String) -> Unit; p1.invoke("vault_item"); }
        // Wish rows map as the built queries map them: every column is asserted non-null.
        8 -> run { p1 as SqlCursor; WishesFindMapper(p1.getLong(0)!!, p1.getString(1)!!, p1.getString(2)!!, p1.getString(3)!!, p1.getString(4)!!, p1.getLong(5)!!) }
        9 -> run { p1 as SqlCursor; WishesAllMapper(p1.getLong(0)!!, p1.getString(1)!!, p1.getString(2)!!, p1.getString(3)!!, p1.getString(4)!!, p1.getLong(5)!!) }
        10 -> run { p1 as SqlCursor; WishesFindMapper(p1.getLong(0)!!, p1.getString(1)!!, p1.getString(2)!!, p1.getString(3)!!, p1.getString(4)!!, p1.getLong(5)!!) }
        11 -> run { p1 as (String) -> Unit; p1.invoke("wish"); }
        12 -> run { p1 as (String) -> Unit; p1.invoke("wish"); }
        13 -> run { p1 as (String) -> Unit; p1.invoke("wish"); }
        14 -> run { p1 as SqlCursor; WishesAllMapper(p1.getLong(0)!!, p1.getString(1)!!, p1.getString(2)!!, p1.getString(3)!!, p1.getString(4)!!, p1.getLong(5)!!) }
        // Returns the fixed text "[link]" when either Summary pattern matches anywhere in the
        // string, and otherwise returns the input unchanged.
        15 -> run { p1 as String; if (Summary.credential.containsMatchIn(p1) || Summary.token.containsMatchIn(p1)) "[link]" else p1 }
        16 -> run { p1 as String; p1 + "*" }
        // Collects column 1 of every row, so an empty result gives an empty list.
        17 -> run { p1 as SqlCursor; val rows = mutableListOf<String>(); while (p1.next().value) { rows += p1.getString(1)!! }; QueryResult.Value(rows) }
        18 -> run { p1 as kotlin.Pair<*, *>; "\"" + p1.first + "\"" }
        19 -> run { p1 as kotlin.Pair<*, *>; "?" }
        20 -> run { p1 as JsonBuilder; p1.ignoreUnknownKeys = true; Unit }
        21 -> run { p1 as String; "\"" + p1 + "\"" }
        22 -> run { p1 as FeedbackDrafts.Piece; p1.words }
        23 -> run { p1 as JsonBuilder; p1.explicitNulls = false; Unit }
        24 -> run { p1 as LocalSchema.Entry; p1.type + " " + p1.name + ": " + p1.sql }
        25 -> run { p1 as String; "'" + p1 + "'" }
        26 -> run { p1 as SqlCursor; val rows = buildList { while (p1.next().value) { add(LocalSchema.Entry(p1.getString(0)!!, p1.getString(1) ?: "", p1.getString(2)!!, p1.getString(3) ?: "")) } }; QueryResult.Value(rows) }
        27 -> run { p1 as kotlin.Pair<*, *>; p1.second as CharSequence }
        // A NULL second column becomes an empty string, so the pairs never hold null; for example,
        // the row ("a", NULL) gives "a" to "".
        28 -> run { p1 as SqlCursor; val rows = buildList { while (p1.next().value) { add(p1.getString(0)!! to (p1.getString(1) ?: "")) } }; QueryResult.Value(rows) }
        else -> run { p1 as SqlCursor; val rows = buildList { while (p1.next().value) { add(p1.getString(0)!!) } }; QueryResult.Value(rows) }
    }
}
