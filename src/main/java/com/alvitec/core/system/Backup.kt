/*
 * The AlviTec backup: the rows of the tables a new phone takes over (pages visited, memories,
 * offers, wishes, tasks, written pages, settings, the search index) as JSON, and the written pages'
 * files. rows reads a table as JSON objects, one per row, with each value in its stored type;
 * insert writes one such object back. import checks the header, refuses what it can't read, and
 * restores every table in one transaction (restore, the step VaultTaskLambda 5 hands on to),
 * then writes the written pages' files. The export is built by the wiring's work (Wiring
 * work 2) from rows and files.
 */
package com.alvitec.core.system

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.custom.PageFiles
import com.alvitec.core.db.core.AlviTecDbImpl
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Backup export and import over the app's database [db] (through [driver]) and the pages' [files]. */
class Backup(val db: AlviTecDbImpl, val driver: AndroidSqliteDriver, val files: PageFiles) {

    /** Every row of [table]; search_text rows carry their docid, which ties them to search_doc. */
    fun rows(table: String): List<JsonObject> {
        val columns = columns(table)
        // Each column is read with its stored type beside it: typeof("a"), "a", typeof("b"), "b".
        val select = columns.joinToString(", ") { "typeof(${quote(it)}), ${quote(it)}" }
        return driver.executeQuery(null, "SELECT $select FROM ${quote(table)}", { cursor ->
            val rows = ArrayList<JsonObject>()
            while (cursor.next().value) {
                rows += JsonObject(columns.withIndex().associate { (i, name) ->
                    name to when (cursor.getString(2 * i)) {
                        "integer" -> JsonPrimitive(cursor.getLong(2 * i + 1))
                        "real" -> JsonPrimitive(cursor.getDouble(2 * i + 1))
                        "null" -> JsonNull
                        else -> JsonPrimitive(cursor.getString(2 * i + 1))
                    }
                })
            }
            QueryResult.Value(rows)
        }, 0).value
    }

    /** Writes [row] into [table], each value bound in its JSON type. */
    fun insert(table: String, row: JsonObject) {
        val names = row.keys.toList()
        val sql = "INSERT INTO ${quote(table)}(${names.joinToString(", ") { quote(it) }}) " +
            "VALUES (${names.joinToString(", ") { "?" }})"
        driver.execute(null, sql, names.size) {
            names.forEachIndexed { i, name ->
                val value = row.getValue(name) as? JsonPrimitive
                when {
                    value == null || value is JsonNull -> bindString(i, null)
                    value.isString -> bindString(i, value.content)
                    value.longOrNull != null -> bindLong(i, value.longOrNull)
                    value.doubleOrNull != null -> bindDouble(i, value.doubleOrNull)
                    else -> bindBoolean(i, value.booleanOrNull)
                }
            }
        }
    }

    /**
     * Restores the unpacked backup [dirs] (entry name to text) over this phone's rows and pages.
     * Throws BackupRefused for a file that isn't a backup, or one from a newer format.
     */
    fun import(dirs: Map<String, Any?>): Restored {
        val info = (dirs["backup.json"] as? String)
            ?.let { runCatching { json.decodeFromString(BackupInfo.serializer(), it) }.getOrNull() }
            ?: throw BackupRefused("This isn't a AlviTec backup")
        if (info.version > VERSION) throw BackupRefused("This backup is from a newer AlviTec · update AlviTec first")
        val tables = LinkedHashMap<String, List<JsonObject>>()
        for (table in TABLES) {
            val text = dirs["$table.json"] as? String
            tables[table] = text?.let { json.parseToJsonElement(it).jsonArray.map { row -> row.jsonObject } } ?: emptyList()
        }
        db.transaction { restore(tables) }
        // The pages' files follow their rows: custom/<id>.html.
        for ((name, text) in dirs) {
            if (name.startsWith("custom/") && name.endsWith(".html") && text is String) {
                files.write(name.removePrefix("custom/").removeSuffix(".html"), text)
            }
        }
        return Restored().apply {
            pages = tables.getValue("page").size
            customPages = tables.getValue("custom_page").size
        }
    }

    /**
     * Empties this phone's tables and refills them from [map] (table name to rows); run inside
     * import's transaction.
     */
    fun restore(map: Map<String, List<JsonObject>>) {
        val tables = Backup.TABLES

        // Tables in Backup.DEPENDENT are emptied completely. TABLES are then cleared in
        // reverse order and refilled in forward order.
        for (t in Backup.DEPENDENT) {
            driver.execute(null, "DELETE FROM \"$t\"", 0)
        }

        // Rows that belong to this install (its settings and vault search entries) survive the wipe.
        for (t in tables.reversed()) {
            // A keep clause of "1" is true for every row, so every other table is emptied
            // completely.
            val keep = when (t) {
                "search_doc" -> "source NOT IN ('setting', 'vault')"
                "search_text" -> "docid IN (SELECT id FROM search_doc WHERE source NOT IN ('setting', 'vault'))"
                "setting" -> "key NOT IN ('low_token')"
                else -> "1"
            }
            driver.execute(null, "DELETE FROM \"$t\" WHERE $keep", 0)
        }

        // Old search_doc ids mapped to the ids of the restored rows, so search_text rows follow them.
        val docs = HashMap<Long, Long>()

        for (m in tables) {
            // getValue throws if the map has no entry for one of the tables in TABLES.
            for (t in map.getValue(m)) {
                // The rows kept above are this install's, so the backup's rows of the same kinds
                // stay out; their search_text rows are dropped with them below.
                if (m == "search_doc" && text("source", t) in listOf("setting", "vault")) continue
                if (m == "setting" && text("key", t) == "low_token") continue
                if (m == "search_doc") {
                    // The row is inserted without its id, so the database assigns a new one.
                    // lastId, read right after the insert, records which new id replaced the
                    // old one.
                    insert(m, JsonObject(t - "id"))
                    val original = text("id", t)?.toLongOrNull()
                    if (original != null) {
                        docs[original] = db.indexQueries.lastId().executeAsOne()
                    }
                    continue
                }
                if (m == "search_text") {
                    // A search_text row is restored only when its docid maps to a search_doc
                    // inserted earlier in this pass. Rows whose document was absent, or whose
                    // table came first in TABLES, are dropped.
                    val pointer = text("docid", t)?.toLongOrNull()
                    val restored = pointer?.let { docs[it] }
                    if (restored != null) {
                        insert(m, JsonObject(t + ("docid" to JsonPrimitive(restored))))
                    }
                    continue
                }
                insert(m, t)
            }
        }
    }

    private fun columns(table: String): List<String> {
        val names = driver.executeQuery(null, "PRAGMA table_info(${quote(table)})", { cursor ->
            val names = ArrayList<String>()
            while (cursor.next().value) names += cursor.getString(1)!!
            QueryResult.Value(names)
        }, 0).value
        // An FTS table's rows are keyed by docid, which table_info doesn't list.
        return if (table == "search_text") listOf("docid") + names else names
    }

    companion object {
        /** The backup format this build writes and reads. */
        const val VERSION = 4

        val json = Json { ignoreUnknownKeys = true }

        /**
         * The tables a backup carries, in restore order: search_doc before search_text, whose
         * docids are mapped to the restored documents.
         */
        val TABLES = listOf(
            "visit", "page", "memory", "offer", "dropped_offer", "wish", "verdict", "activity",
            "task", "task_turn", "custom_page", "setting", "search_doc", "search_text",
        )

        /** Tables emptied on import and not restored: they hang on this phone's own runs. */
        val DEPENDENT = listOf("need", "process")

        /** The value of [key] in [row] as text, or null when it is absent or null. */
        fun text(key: String, row: JsonObject): String? =
            (row[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

        private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
    }
}
