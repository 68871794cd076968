/*
 * Either binds a time and an id onto a SQLDelight statement or runs a workspec UPDATE through a
 * Room connection, with classId choosing which. Every branch reads the public time and id fields
 * when it is invoked, so callers set both fields before invoking it.
 */
package com.alvitec.core.db

import androidx.room.driver.SupportSQLiteConnection
import androidx.tracing.Trace

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Binds a time and an id to a statement, or runs a workspec update with them;
 * [classId] selects the variant.
 */
public class PagesQueriesLambda10(
        private val classId: Int,
) : (Any?) -> Any? {
    public var time: Long = 0

    public var id: String = ""

    override fun invoke(p1: Any?): Any = when (classId) {
            0 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindLong(0, time)
        cursor.bindString(1, id)
    }
            1 -> {
        p1 as SupportSQLiteConnection
        p1.prepare("UPDATE workspec SET schedule_requested_at=? WHERE id=?").use {
            // Room statements number parameters from 1, whereas the AndroidStatement branches here
            // start at 0.
            it.bindLong(1, time)
            it.bindText(2, id)
            it.step()
            // This value is computed after the step and becomes variant 1's result; variant 2
            // returns Unit instead.
            Trace.getTotalChangedRows(p1)
        }
    }
            2 -> {
        p1 as SupportSQLiteConnection
        p1.prepare("UPDATE workspec SET last_enqueue_time=? WHERE id=?").use {
            it.bindLong(1, time)
            it.bindText(2, id)
            it.step()
        }
        Unit
    }
            3 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindLong(0, time)
        cursor.bindString(1, id)
    }
            4 -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindLong(0, time)
        cursor.bindString(1, id)
    }
        else -> {
        val cursor = p1 as SqlPreparedStatement
        cursor.bindLong(0, time)
        cursor.bindString(1, id)
    }
    }
}
