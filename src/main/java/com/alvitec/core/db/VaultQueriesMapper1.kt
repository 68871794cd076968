/*
 * Maps a cursor row to a Boolean; the `!!` throws on a NULL column.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlCursor

// Reads the first column as a boolean that must not be null, e.g. a `count(*) > 0` result.
class VaultQueriesMapper1 : Function1<SqlCursor, Boolean> {
    override fun invoke(p1: SqlCursor): Boolean = p1.getBoolean(0)!!
}
