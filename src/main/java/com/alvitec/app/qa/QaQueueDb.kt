/*
 * The QA timeline's durable queue: a small SQLite file of its own, qa.db, with one table event
 * (id, line) holding each recorded JSON line until an upload takes it. pending reads the oldest
 * lines as one batch, consume deletes the lines a batch sent, and trim keeps only the newest rows.
 */
package com.alvitec.app.qa

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/** Queue of QA timeline lines waiting for upload. */
class QaQueueDb(context: Context) {

    /** The open qa.db, whose event table the timeline writes into. */
    val db: SQLiteDatabase = context.openOrCreateDatabase("qa.db", Context.MODE_PRIVATE, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS event(id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL)")
    }

    /**
     * The oldest lines, up to 500 rows and about a million characters, always at least one row
     * when any is queued.
     */
    fun pending(): List<String> {
        val batch = ArrayList<String>()
        db.rawQuery("SELECT line FROM event ORDER BY id LIMIT ?", arrayOf("500")).use { cursor ->
            var length = 0
            while (cursor.moveToNext()) {
                val line = cursor.getString(0)
                if (batch.isNotEmpty() && length + line.length > 1_000_000) break
                length += line.length
                batch.add(line)
            }
        }
        return batch
    }

    /** Deletes the sent [lines]; each line carries its session and sequence number, so it is unique. */
    fun consume(lines: List<String>) {
        db.beginTransaction()
        try {
            for (line in lines) db.delete("event", "line = ?", arrayOf(line))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Keeps the newest 5000 lines, so a queue that can't be sent doesn't grow without end. */
    fun trim() {
        db.execSQL("DELETE FROM event WHERE id NOT IN (SELECT id FROM event ORDER BY id DESC LIMIT ?)", arrayOf<Any>(5000))
    }
}
