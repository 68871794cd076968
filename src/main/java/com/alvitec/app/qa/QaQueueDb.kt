/*
 * One class that several parts of the app use in different roles. As the QA timeline's durable
 * queue it opens a small SQLite file of its own, qa.db, with one table event (id, line) holding
 * each recorded JSON line until an upload takes it: pending reads the oldest lines as one batch,
 * consume deletes the lines a batch sent, and trim keeps only the newest rows. As the tool
 * registry of a model conversation it holds the tools by name, which Runner looks up for each
 * call, and a helper that its tools reach: the page reader for the agent's tools, the memory store
 * for the memory tools. Other roles add their members here.
 */
package com.alvitec.app.qa

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.alvitec.core.agents.Tool
import com.alvitec.core.custom.SourceText
import io.ktor.http.URLDecodeException
import kotlinx.coroutines.flow.StateFlow

/** Queue of QA timeline lines waiting for upload, or the tools a conversation may call. */
class QaQueueDb() {

    /** Opens the queue role on qa.db. */
    constructor(context: Context) : this() {
        db = context.openOrCreateDatabase("qa.db", Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS event(id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL)")
        }
    }

    /** The open qa.db, whose event table the timeline writes into. */
    lateinit var db: SQLiteDatabase

    /** The registered tools by name; a tool registered again under its name replaces the first. */
    internal val tools = LinkedHashMap<String, Tool>()

    /** What the tools work through; each user casts it to the type its role sets. */
    @JvmField var helper: Any? = null

    /** As the connectivity role: whether the network offers internet, kept by ConnectivityCallback. */
    @Suppress("UNCHECKED_CAST")
    val online: StateFlow<Boolean> get() = helper as StateFlow<Boolean>

    /**
     * As the page reader of written pages: open tab [tab]'s address, title and text, through the
     * reading function the wiring puts in helper; null when it can't be read.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun read(tab: Any?): SourceText? = (helper as suspend (String) -> SourceText?)(tab as String)

    /** Adds [tools] under their names. */
    internal fun register(vararg tools: Tool) {
        for (tool in tools) this.tools[tool.name] = tool
    }

    /**
     * The stored id behind a ref the model was given, "m12" giving 12; a ref that names no id
     * throws, which the runner hands back to the model as the call's error.
     */
    fun id(ref: String): Long =
        ref.trim().removePrefix("m").toLongOrNull() ?: throw URLDecodeException("There is no memory $ref.")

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
