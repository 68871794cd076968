/*
 * Binds since, until and site onto a statement; the caller sets these fields before invoking it.
 * Variant 0 puts the range first, at indexes 0 and 1, and site at 2. Every other classId puts site
 * at 0 and the range at 1 and 2.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Binds a time range and a site to a statement; [classId] selects the order.
 */
public class PagesQueriesLambda6(
        private val classId: Int,
) : (Any?) -> Any? {
    public var since: Long = 0

    public var until: Long = 0

    public var site: String = ""

    override fun invoke(p1: Any?): Any = when (classId) {
            0 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindLong(0, since)
        cursor.bindLong(1, until)
        cursor.bindString(2, site)
    }
            1 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, site)
        cursor.bindLong(1, since)
        cursor.bindLong(2, until)
    }
        else -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindString(0, site)
        cursor.bindLong(1, since)
        cursor.bindLong(2, until)
    }
    }
}
