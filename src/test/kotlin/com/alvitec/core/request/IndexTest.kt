/*
 * Tests Index, the search index kept in SQLite tables, through put, search, remove and recall on
 * an in-memory database. Documents of a source only show up in search once that source is
 * registered. The order of registration also decides which copy survives when several sources hold
 * the same URL. Every search passes now explicitly, so ranking by age does not depend on the
 * clock.
 */
package com.alvitec.core.request

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val index = Index(AlviTecDb(driver) as AlviTecDbImpl)
    /**
     * Day 100 in epoch milliseconds; documents are dated relative to it.
     */
    private val now = 100L * 86_400_000

    @After
    fun close() = driver.close()

    /**
     * Builds a doc with fixed meta and a site lead; only ref, title, words, time and url vary
     * between tests.
     */
    private fun doc(ref: String, title: String, words: String = "", at: Long = now, url: String? = null) =
        Doc(ref, title, "meta", Lead.Site("site.example"), words, at, url)

    @Test
    fun aPrefixFindsTitlesBeforeWordsAndNewBeforeOld() {
        index.register("history", {})
        index.put("history", doc("1", "Weather today", "the garden needs rain"), 0)
        index.put("history", doc("2", "Garden tools", at = now - 60L * 86_400_000), 0)
        index.put("history", doc("3", "Garden chairs"), 0)
        index.put("history", doc("4", "Cooking"), 0)

        // "gard" starts words in the titles of 3 and 2 but only in the text of 1, so title hits
        // come first; 2 is sixty days old and ranks below 3; 4 has no match.
        assertEquals(listOf("3", "2", "1"), index.search("gard", now = now).map { it.ref })
        // Accents and case fold away; every term must match.
        assertEquals(listOf("3"), index.search("GÁRDEN cha", now = now).map { it.ref })
        assertTrue(index.search("  ", now = now).isEmpty())
        // Hits of a source that is not registered are left out.
        index.put("tabs", doc("5", "Garden party"), 0)
        assertFalse(index.search("garden", now = now).any { it.ref == "5" })
    }

    @Test
    fun aPutAgainUpdatesTheOneRowAndNudgesItsWeight() {
        index.register("history", {})
        index.put("history", doc("1", "Garden tools"), 0)
        index.put("history", doc("2", "Garden tables"), 0)
        // The same ref updates the existing row and replaces its words, and the nudge of 5 lifts
        // doc 2 above doc 1, which has the same date and a matching title.
        index.put("history", doc("2", "Garden tables", "kept words"), 5)
        assertEquals(listOf("2", "1"), index.search("garden", now = now).map { it.ref })
        assertEquals(listOf("2"), index.search("kept", now = now).map { it.ref })
        // A nudge never takes a weight below zero.
        index.put("history", doc("2", "Garden tables"), -50)
        // q gives direct access to the index's queries; docId reads the row for a source and ref.
        assertEquals(0L, index.q.docId("history", "2").executeAsOne().weight)
        index.remove("history", "2")
        assertEquals(listOf("1"), index.search("garden", now = now).map { it.ref })
    }

    @Test
    fun copiesOfOnePageCollapseUnderTheFirstRegisteredSource() {
        index.register("tabs", {})
        // history is registered second and with own = false.
        index.register("history", {}, own = false)
        index.put("history", doc("h", "News", url = "https://news.example/", at = now), 0)
        index.put("tabs", doc("t", "News", url = "https://news.example/", at = now - 1000), 0)
        val found = index.search("news", now = now)
        // Both docs share one URL, so a single hit remains, from tabs, which was registered first,
        // even though the history copy is newer.
        assertEquals(listOf("tabs"), found.map { it.source })
    }

    @Test
    fun recallKeepsTheNewestDistinctPhrasesOfAHistoryDoc() {
        index.register("history", {})
        // Recall on a ref that was never indexed returns false.
        assertFalse(index.recall("nothing", listOf("a")))
        index.put("history", doc("ask", "Flights"), 0)
        // The recalled phrases become searchable text of the doc, which is why "oslo" finds it.
        assertTrue(index.recall("ask", listOf("cheap flights to Oslo", "hotel near station")))
        assertEquals(listOf("ask"), index.search("oslo", now = now).map { it.ref })
        // A later put of the same doc keeps the recalled phrases in its text.
        index.put("history", doc("ask", "Flights"), 0)
        assertEquals(listOf("ask"), index.search("hotel", now = now).map { it.ref })
    }
}
