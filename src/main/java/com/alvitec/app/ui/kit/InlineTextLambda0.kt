/*
 * The cursor and statement shortcuts of the outline bag InlineTextKt$$ExternalSyntheticLambda0,
 * under the names the generated query code calls them by: bind two strings, read a string or a
 * long column, read a string column after checking the previous one was present. They take
 * SQLDelight's public cursor and statement types, since its Android classes are not visible to
 * Kotlin callers.
 */
package com.alvitec.app.ui.kit

import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement

/** Named cursor and statement shortcuts for the generated queries. */
object InlineTextLambda0 {
    /** Binds [first] at [at] and [second] at [secondAt]. */
    fun bindStrings(statement: SqlPreparedStatement, at: Int, first: String, secondAt: Int, second: String) {
        statement.bindString(at, first)
        statement.bindString(secondAt, second)
    }

    /** The text in column [at] of the cursor's row, a key column that is never NULL. */
    fun readString(cursor: SqlCursor, at: Int): String = cursor.getString(at)!!

    /** The text in column [at], or null; [previous], the column before, must have been present. */
    fun readStringAfter(previous: String?, cursor: SqlCursor, at: Int): String? {
        checkNotNull(previous)
        return cursor.getString(at)
    }

    /** The number in column [at] of the cursor's row, a key column that is never NULL. */
    fun readLong(cursor: SqlCursor, at: Int): Long = cursor.getLong(at)!!
}
