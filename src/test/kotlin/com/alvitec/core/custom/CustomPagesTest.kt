/*
 * The written pages' store: a saved page is a row with its HTML in a file and stands in the
 * sheet's search; a private page lives in memory only and leaves nothing behind.
 */
package com.alvitec.core.custom

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.request.Index
import com.alvitec.core.shell.WrittenFrom
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomPagesTest {
    /**
     * A null name gives an in-memory database, so each test starts from an empty schema; close()
     * shuts the driver after the test.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * One temporary directory serves both stores in the test, so the second store reads the files
     * the first one wrote.
     */
    private val dir: File = Files.createTempDirectory("pages").toFile()
    /**
     * The index gets a "custom" source with a no-op callback before any page is put; the search in
     * the test reads through this same index.
     */
    private val index = Index(db).also { it.register("custom", {}) }

    @After
    fun close() = driver.close()

    /**
     * Each call builds a fresh store over the same database and directory, with saved and held
     * pages in the separate subdirectories "saved" and "held".
     */
    private fun pages() = CustomPages(db, driver, PageFiles(File(dir, "saved")), PageFiles(File(dir, "held")), index)

    private fun page(id: String, title: String, private: Boolean, usedAt: Long) = CustomPage(
        id, title, "An overview of $title", WrittenFrom.Web, emptyList(),
        listOf(SourceLink("Source", "https://source.example/")), mapOf("p1" to "a.png"),
        false, usedAt, 1L, null, private,
    )

    @Test
    fun savedPagesOutliveTheStoreAndPrivateOnesDoNot() {
        val first = pages()
        first.put(page("a", "Garden plans", private = false, usedAt = 5L), "<p>plans</p>")
        // A null HTML body is accepted, and page "b" still lists and survives the reopen.
        first.put(page("b", "Rain notes", private = false, usedAt = 9L), null)
        first.put(page("c", "Secret list", private = true, usedAt = 1L), "<p>secret</p>")
        // The private page comes first, then the saved ones by last use.
        assertEquals(listOf("c", "b", "a"), first.all().map { it.id })
        // Each put counts once, so three puts leave changes at 3.
        assertEquals(3L, first.changes.value)
        assertEquals(listOf("https://source.example/"), first.get("a")!!.sources.map { it.url })
        assertEquals("a", index.search("garden", now = 10L).single().ref)

        // A second store over the same database and directory: "c" was private, so only "b" and
        // "a" come back, still ordered by usedAt 9 then 5.
        val again = pages()
        assertEquals(listOf("b", "a"), again.all().map { it.id })
        assertEquals(mapOf("p1" to "a.png"), again.get("a")!!.pictures)
        assertNull(again.get("c"))
        // No file under "saved" holds the private page's body text.
        assertEquals(false, File(dir, "saved").listFiles().orEmpty().any { it.readText().contains("secret") })
    }
}
