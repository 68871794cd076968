/*
 * Tests Backup's export and import between two in-memory databases, each with its own folder for
 * page files. export builds the same map the wiring writes out: one JSON array per table under
 * "<table>.json", each custom page's HTML under custom/<id>.html, and a backup.json header with
 * the format version. import reads such a map into another database. The tests check that the rows
 * come across, that search documents get a fresh id their text follows, and that a map without a
 * header or with a newer version is refused.
 */
package com.alvitec.core.system

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.custom.PageFiles
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Keeps every driver opened so close can shut them all after each test.
     */
    private val drivers = ArrayList<AndroidSqliteDriver>()

    private fun backup(name: String): Backup {
        val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
        drivers += driver
        // newFolder gives each backup its own directory, so two backups in one test never share
        // page files.
        return Backup(AlviTecDbImpl(driver), driver, PageFiles(folder.newFolder(name)))
    }

    @After
    fun close() = drivers.forEach { it.close() }

    /** The export as the wiring builds it: each table's rows, the pages' files, the header. */
    private fun export(b: Backup): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val tables = Backup.TABLES.associateWith { b.rows(it) }
        for ((table, rows) in tables) out["$table.json"] = Backup.json.encodeToString(JsonArray.serializer(), JsonArray(rows))
        // Only a custom page whose id reads as text and whose file exists adds an HTML entry.
        for (r in tables.getValue("custom_page")) Backup.text("id", r)?.let { f -> b.files.read(f)?.let { out["custom/$f.html"] = it } }
        // The header carries the current version, so import accepts it.
        out["backup.json"] = Backup.json.encodeToString(BackupInfo.serializer(), BackupInfo(Backup.VERSION, "test", 1L))
        return out
    }

    @Test
    fun aBackupImportedIntoAnEmptyDatabaseHoldsTheSameRows() {
        val from = backup("from")
        // One row per table; search_doc uses id 40, and search_text points at it through docid.
        val sql = listOf(
            "INSERT INTO visit(page_id, url, site, title, at) VALUES (?, ?, ?, ?, ?)" to listOf("p1", "https://a.example/", "a.example", "A", 5L),
            "INSERT INTO memory(text, source, at) VALUES (?, ?, ?)" to listOf("Likes tea", "said", 7L),
            "INSERT INTO custom_page(id, title, overview, origin, read_from, sources, pictures, open, used_at, written_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                to listOf("c1", "Tea", "All about tea", "ask", "web", "[]", "[]", 1L, 3L, 2L),
            "INSERT INTO setting(key, value) VALUES (?, ?)" to listOf("theme", "dark"),
            "INSERT INTO search_doc(id, source, ref, url, title, meta, lead, at, weight) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                to listOf(40L, "memory", "m1", null, "Likes tea", "", "", 7L, 1L),
            "INSERT INTO search_text(docid, title, words) VALUES (?, ?, ?)" to listOf(40L, "Likes tea", "green tea"),
        )
        for ((statement, values) in sql) {
            from.driver.execute(null, statement, values.size) {
                // Longs are bound as integers and everything else, including the null url, as
                // strings; SQLDelight binder indexes count from zero.
                values.forEachIndexed { i, v -> if (v is Long) bindLong(i, v) else bindString(i, v as String?) }
            }
        }
        from.files.write("c1", "<h1>Tea</h1>")

        val into = backup("into")
        val restored = into.import(export(from))

        // import reports the one custom page it restored.
        assertEquals(1, restored.customPages)
        // Every table except the search tables must match row for row.
        for (table in Backup.TABLES - setOf("search_doc", "search_text")) {
            assertEquals(table, from.rows(table), into.rows(table))
        }
        // The document gets a fresh id, and its text follows it.
        val doc = into.rows("search_doc").single()
        // Apart from its id, the imported search doc matches the original.
        assertEquals(from.rows("search_doc").single() - "id", doc - "id")
        // The text row's docid follows the doc's new id.
        assertEquals(doc["id"], into.rows("search_text").single()["docid"])
        assertEquals("<h1>Tea</h1>", into.files.read("c1"))
    }

    @Test
    fun aFileThatIsNoBackupOrFromANewerFormatIsRefused() {
        val b = backup("refused")
        // A map without backup.json is refused even though it holds a table file.
        assertThrows(BackupRefused::class.java) { b.import(mapOf("page.json" to "[]")) }
        val newer = Backup.json.encodeToString(BackupInfo.serializer(), BackupInfo(Backup.VERSION + 1, "next", 1L))
        // A header one version above VERSION is refused.
        assertThrows(BackupRefused::class.java) { b.import(mapOf("backup.json" to newer)) }
    }
}
