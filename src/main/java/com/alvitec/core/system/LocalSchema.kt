/*
 * Compares this database's schema with a reference database's schema and rebuilds the parts that
 * differ. entries reads sqlite_master and groups objects by table, and each shadow object goes
 * under its virtual table. definitions turns each group into one string. rebuild compares those
 * strings between the two drivers and widens the set through REFERS. It then drops and recreates
 * those groups from the reference SQL inside one transaction, and clears the search rows of the
 * indexed tables it rebuilt (INDEXED).
 */
package com.alvitec.core.system

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.vault.VaultLambda9

object LocalSchema {

    /** Table name mapped to the name of the index it feeds. */
    val INDEXED = mapOf(
        "page"        to "page",
        "visit"       to "history",
        "custom_page" to "custom",
        "wish"        to "wish",
        "vault_item"  to "vault",
    )

    /** Tables that refer to the listed tables, so they are rebuilt along with them. */
    val REFERS = mapOf(
        "task_turn"          to setOf("task"),
        "need"               to setOf("task"),
        "search_doc"         to setOf("search_text"),
        "search_text"        to setOf("search_doc"),
        "vault_tag"          to setOf("vault_item"),
        "vault_site"         to setOf("vault_item"),
        "vault_source"       to setOf("vault_item"),
        "vault_pending"      to setOf("vault_item"),
        "vault_grant_key"    to setOf("vault_grant", "vault_item", "vault_pending"),
        "vault_grant_api"    to setOf("vault_grant", "vault_item"),
    )

    /** One row of sqlite_master. */
    class Entry(val type: String, val name: String, val table: String, val sql: String)

    /**
     * Each group's definition: its objects joined one per line, so two schemas can be
     * compared group by group.
     */
    fun definitions(entries: LinkedHashMap<String, MutableList<Entry>>): LinkedHashMap<String, String> =
        entries.mapValuesTo(LinkedHashMap<String, String>()) { (_, objects) ->
            objects.joinToString("\n") {
                // Each object becomes "type name on table: sql", so a change in the type, name,
                // owning table or SQL text changes the group's string.
                buildString {
                    append(it.type).append(' ').append(it.name).append(" on ")
                        .append(it.table).append(": ").append(it.sql)
                }
            }
        }

    /** The schema's objects grouped by table; shadow tables go under their virtual table. */
    fun entries(driver: AndroidSqliteDriver): LinkedHashMap<String, MutableList<Entry>>  {
        // Rows with no SQL and SQLite or Android internal objects are skipped. ORDER BY type, name
        // gives both databases the same object order, so equal schemas produce equal definition
        // strings.
        val schema = driver.executeQuery(null,
            "SELECT type, name, tbl_name, sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY type, name",
            { cursor ->
            QueryResult.Value(buildList {
                // Null columns become empty strings, so every Entry field is non-null.
                while (cursor.next().value) add(Entry(
                    cursor.getString(0) ?: "", cursor.getString(1) ?: "",
                    cursor.getString(2) ?: "", cursor.getString(3) ?: ""))
            })
        }, 0).value

        // An object whose table starts with a virtual table's name and "_" is one of its
        // shadow objects and is grouped under that virtual table.
        val roots = buildList { for (e in schema) {
            // A virtual table is found by its CREATE statement's prefix, matched
            // case-insensitively.
            if (e.type == "table" && e.sql.startsWith("CREATE VIRTUAL TABLE", true)) add(e.name) } }
        // A group's key is the first virtual table whose name plus "_" starts the object's table,
        // or else the table itself. For example, with a virtual table "docs", an object on
        // "docs_content" is grouped under "docs".
        return linkedMapOf<String, MutableList<Entry>>().also { map ->
            for (entry in schema) map.getOrPut(
                roots.firstOrNull { entry.table.startsWith("${it}_") } ?: entry.table) { ArrayList() } += entry
        }
    }

    /**
     * Rebuilds in `driver` every group whose definition differs from the one in `kept`,
     * every group that refers to one of those, and every group only `kept` has, all in
     * one transaction. Returns the names of the rebuilt groups.
     */
    fun rebuild(driver: AndroidSqliteDriver, kept: AndroidSqliteDriver): Set<String> {
        // The reference entries are kept because their SQL is what recreates each group below.
        val store = entries(kept)
        val fresh = definitions(store)
        val held = definitions(entries(driver))

        // A group that the reference lacks has a null fresh value, so it counts as changed and
        // lands in clear too.
        val clear = held.keys.filterNot { fresh[it] == held[it] }.toMutableSet()
        // Pull in every table that refers to one being cleared, until nothing more is added.
        do {
            // This repeats until nothing new is added. Clearing "vault_item" first adds vault_tag,
            // vault_site, vault_source, vault_pending, vault_grant_key and vault_grant_api, and
            // the second pass adds nothing.
            val more = REFERS.filter { (table, refs) -> table !in clear && refs.any { it in clear } }.keys
            clear += more
        } while (more.isNotEmpty())

        // REFERS names that neither schema has are filtered out.
        val wipe = clear.filter { it in held || it in fresh }.toSet() +
            // Groups only the reference schema has
            (fresh.keys - held.keys).toSet()
        // When nothing differs, no transaction is opened and the empty set is returned.
        if (wipe.isEmpty()) return wipe

        // The query object is used only for its transaction, which runs on this driver.
        val db = IndexQueries(driver)
        // VaultLambda9's last kind drops and recreates the groups, then clears the search rows of
        // rebuilt indexed tables.
        db.transaction {
            VaultLambda9(8).apply { f0 = LinkedHashSet(wipe); f1 = fresh; f2 = driver; f3 = held; f4 = store }(null)
        }
        return wipe
    }
}
