/*
 * Checks how History.lines merges page visits and written pages into one newest-first list. The
 * Browser behind it is built over the same in-memory pages tables and an engine that throws if
 * asked to create a tab, so the test fails if History ever opens one. Visits to the same site with
 * the same page collapse into one line. That line takes its time and tab from a live page row, and
 * its URLs are listed newest first.
 */
package com.alvitec.core.trails

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.BrowserEngine
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.browser.Browser
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.request.Index
import com.alvitec.core.security.Security
import com.alvitec.core.shell.WrittenPage
import com.alvitec.core.system.Settings
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * The same Pages object backs both the Browser and History, so both read the rows inserted
     * below.
     */
    private val pages = Pages(db.pagesQueries, Index(db))

    @After
    fun close() = driver.close()

    /**
     * The key store is installed before KeystoreVaultKeys. The relay returns an empty flow, and
     * the engine's create throws, so no tab can be made.
     */
    private fun browser(): Browser {
        TestKeyStore.install()
        val relay = ModelRelay { emptyFlow<Any>() }
        val security = Security(db, relay, pages, Vault(db, KeystoreVaultKeys(context)), MutableStateFlow(Mode.Normal))
        val engine = object : BrowserEngine {
            override fun create(spec: com.alvitec.core.browser.TabSpec, host: com.alvitec.core.browser.TabHost) = error("No engine in this test")
        }
        return Browser(engine, pages, security, Settings().also { it.db = db }, CoroutineScope(Dispatchers.Unconfined))
    }

    @Test
    fun visitsMergeBySiteAndTitleWithWrittenPagesNewestFirst() {
        val q = db.pagesQueries
        // The user's tab on the news page, last seen after every visit.
        q.insertPage("tab1", "https://news.example/today", "News", "user", "live", 0, 250)
        q.insertVisit("tab1", "https://news.example/today", "news.example", "News", 100)
        // Same site and path with an extra query and an empty title; it joins the News line
        // instead of adding a line of its own.
        q.insertVisit("tab1", "https://news.example/today?utm_source=x", "news.example", "", 120)
        // tab2 has no page row, so the Shop line has no tab.
        q.insertVisit("tab2", "https://shop.example/", "shop.example", "Shop", 200)
        // w1 at 150 is listed, but the private w2 at 300 must not appear at all.
        val written = listOf(
            WrittenPage("w1", "Garden plan", "From the web", false, 150),
            WrittenPage("w2", "Secret", "From the web", false, 300, isPrivate = true),
        )

        val lines = History(browser(), pages).lines(written)

        // Newest first: News at 250 (the page's last-seen time, not its latest visit at 120), Shop
        // at 200, then Garden plan at 150.
        assertEquals(listOf("News", "Shop", "Garden plan"), lines.map { it.title })
        val news = lines[0] as HistoryLine.Page
        assertEquals(250L to "tab1", news.at to news.tab)
        // The query variant at 120 comes before the plain URL visited at 100.
        assertEquals(listOf("https://news.example/today?utm_source=x", "https://news.example/today"), news.urls)
        assertEquals(null, (lines[1] as HistoryLine.Page).tab)
    }
}
