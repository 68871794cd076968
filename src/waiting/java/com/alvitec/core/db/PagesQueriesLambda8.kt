/*
 * Binds three strings and two longs from public fields onto a statement; the caller sets the
 * fields before invoking it.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement


/**
 * Binds three strings and two longs to a statement; [classId] selects the layout.
 */
public class PagesQueriesLambda8(
        private val classId: Int,
) : (Any?) -> Any? {
    public var first: String = ""

    public var second: String = ""

    public var third: String = ""

    public var fourth: Long = 0

    public var fifth: Long = 0

    override fun invoke(p1: Any?): Any = when (classId) {
            0 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, first); cursor.bindString(1, second)
        // Variant 0 fills seven parameters, with fixed values at indexes 2 and 4, so third, fourth
        // and fifth land at 3, 5 and 6. Any other classId binds only five parameters, putting them
        // at 2, 3 and 4.
        cursor.bindString(2, "")
        cursor.bindString(3, third)
        cursor.bindString(4, "live")
        cursor.bindLong(5, fourth)
        cursor.bindLong(6, fifth)
    }
        else -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, first); cursor.bindString(1, second)
        cursor.bindString(2, third)
        cursor.bindLong(3, fourth)
        cursor.bindLong(4, fifth)
    }
    }
}
