/*
 * Binds five parameters from the public first to fifth fields onto a SQLDelight statement, with
 * classId choosing where the long goes. Callers set the fields before invoking it.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement


/**
 * Binds four strings and a long to a statement; [classId] selects the order.
 */
public class PagesQueriesLambda30(
        private val classId: Int,
) : (Any?) -> Any? {
    public var first: String = ""

    public var second: String = ""

    public var third: String = ""

    public var fourth: String = ""

    public var fifth: Long = 0

    override fun invoke(p1: Any?): Any = when (classId) {
            0 -> {
        val cursor = p1 as SqlPreparedStatement
        // The first two strings go through a shared helper with explicit indexes 0 and 1, the same
        // in every variant.
        cursor.bindString(0, first); cursor.bindString(1, second)
        cursor.bindString(2, third)
        cursor.bindString(3, fourth)
        cursor.bindLong(4, fifth)
    }
            1 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, first); cursor.bindString(1, second)
        cursor.bindString(2, third)
        // Variants 1 and 2 put fifth at index 3 and fourth at index 4. With fourth set to "a" and
        // fifth set to 7, parameter 3 gets 7 and parameter 4 gets "a". Variant 0 and any other
        // classId swap these two positions.
        cursor.bindLong(3, fifth)
        cursor.bindString(4, fourth)
    }
            2 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, first); cursor.bindString(1, second)
        cursor.bindString(2, third)
        cursor.bindLong(3, fifth)
        cursor.bindString(4, fourth)
    }
        else -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, first); cursor.bindString(1, second)
        cursor.bindString(2, third)
        cursor.bindString(3, fourth)
        cursor.bindLong(4, fifth)
    }
    }
}
