/*
 * The cursor and statement shortcuts of the outline bag InlineTextKt$$ExternalSyntheticLambda0,
 * under the names the generated query code calls them by: bind two strings, read a string or a
 * long column, read a string column after checking the previous one was present.
 */
package com.alvitec.app.ui.kit

import app.cash.sqldelight.driver.android.AndroidCursor
import app.cash.sqldelight.driver.android.AndroidStatement

/** Named entries into the outline bag's cursor and statement helpers. */
object InlineTextLambda0 {
    /** Binds [first] at [at] and [second] at [secondAt]. */
    fun bindStrings(statement: AndroidStatement, at: Int, first: String, secondAt: Int, second: String) =
        `InlineTextKt$$ExternalSyntheticLambda0`.m(statement, at, first, secondAt, second)

    /** The text in column [at] of the cursor's row. */
    fun readString(cursor: AndroidCursor, at: Int) = `InlineTextKt$$ExternalSyntheticLambda0`.m_2(cursor, at)

    /** The text in column [at], once [previous], the column before, was read as present. */
    fun readStringAfter(previous: String, cursor: AndroidCursor, at: Int) =
        `InlineTextKt$$ExternalSyntheticLambda0`.m(previous, cursor, at)

    /** The number in column [at] of the cursor's row. */
    fun readLong(cursor: AndroidCursor, at: Int) = `InlineTextKt$$ExternalSyntheticLambda0`.m(cursor, at)
}
