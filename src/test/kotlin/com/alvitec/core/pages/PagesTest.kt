/*
 * Checks, on an in-memory SQLite database under Robolectric, that clearing history removes both
 * the stored visits and their search entries. A visit is written through the pages queries and
 * indexed as a separate step. A single clearHistory call must then leave both the visit list and
 * history search empty and the change counter at one.
 */
package com.alvitec.core.pages

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.request.Index
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * A null database name gives an in-memory database, so each test starts empty.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Both sources are registered because search leaves out hits from sources that are not
     * registered.
     */
    private val index = Index(db).apply { register("page", {}); register("history", {}) }
    private val pages = Pages(db.pagesQueries, index)

    @After
    fun close() = driver.close()

    @Test
    fun clearingTheHistoryForgetsEveryVisitAndItsSearchEntry() {
        db.pagesQueries.insertVisit("p1", "https://apples.example/", "apples.example", "Apples", 1_000)
        pages.indexVisit("p1", "https://apples.example/", "apples.example", "Apples", 1_000, true)
        assertEquals(1, index.search("apples", now = 2_000, source = setOf("history")).size)

        pages.clearHistory()

        assertTrue(pages.history(10).isEmpty())
        assertTrue(index.search("apples", now = 2_000, source = setOf("history")).isEmpty())
        // Exactly one change is counted across the setup and the clear.
        assertEquals(1, pages.changes.value)
    }
}
