/*
 * Tests Sheet, the sheet that turns typed text into ranked lines, with a real index and memory on
 * an in-memory database and plain lambdas for the rest of its wiring. open registers the sources,
 * puts one open tab, one history visit and two saved offers, sets the page under the sheet to tab
 * t1, then starts and opens the sheet. The tests read current right after each type call to check
 * the lines and which one is marked. Picking a line hands its action to act and counts a use on
 * its offer.
 */
package com.alvitec.core.sheet

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.Origin
import com.alvitec.core.request.Action
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import com.alvitec.core.shell.Over
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SheetTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver)
    private val index = Index(db as AlviTecDbImpl)
    private val memory = Memory(db)
    private val shell = ShellRequests()
    private val askOff = MutableStateFlow<String?>(null)
    private val acted = ArrayList<Action>()
    /**
     * Unconfined, so work the sheet launches runs at once on the test thread.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val sheet = Sheet().also {
        it.index = index
        it.recall = memory
        it.shell = shell
        it.current = MutableStateFlow(SheetState())
        it.state = it.current
        it.written = { emptyList() }
        it.provider = { SearchProvider.DuckDuckGo }
        it.privateTabs = { emptySet() }
        // Records every action the sheet hands on, so a pick can be checked.
        it.act = { action -> acted += action }
        it.ledTo = { _, _ -> }
        it.feedback = {}
        it.scope = scope
        it.privateSession = MutableStateFlow(false)
        it.askOff = askOff
        // The page text holds "mail" twice in different case, which gives the on-page count of 2.
        it.pageText = { "Mail is here. MAIL again." }
        it.over = Over()
    }
    private val now = System.currentTimeMillis()
    private val mail = Action(Action.Kind.Open, "https://mail.example/", null, null)
    private val lists = Action(Action.Kind.Search, null, "lists", null)

    @After
    fun close() {
        scope.cancel()
        driver.close()
    }

    /** Registers the sources as the wiring does and opens the sheet over a page of tab t1. */
    private fun open() {
        // page is registered first and with first = true, then history.
        index.register("page", {}, first = true)
        index.register("history", {})
        // The tab doc's ref is the tab id t2, shown as the key open:t2; the history doc's ref is
        // its URL, shown as visit: followed by it.
        index.put("page", Doc("t2", "Mail inbox", "mail.example", Lead.Site("mail.example"), "mail.example/inbox", now, "https://mail.example/inbox"), 0)
        index.put("history", Doc("https://archive.example/mail", "Mail archive", "archive.example", Lead.Site("archive.example"), "archive.example/mail", now, "https://archive.example/mail"), 0)
        memory.putOffer("Mail", "mail", mail, emptyList(), Origin.Local, null)
        memory.putOffer("Mailing lists", "list", lists, emptyList(), Origin.Local, null)
        // The page under the sheet is tab t1 on news.example, the host the search line later
        // carries.
        shell.over.value = Over("t1", "https://news.example/a", "News", null, false)
        sheet.start()
        sheet.open(keyboard = true)
    }

    @Test
    fun aTypedQueryRanksOffersIndexLinesAndThePageCountAndMarksTheExactOffer() {
        open()
        sheet.type("mail")
        val state = sheet.current.value
        val offers = memory.offers.value.associateBy { it.title }
        // Both offers come first, then the open tab and the history visit, then the on-page,
        // search and ask lines; a shortcut key is the offer id followed by "shortcut:".
        assertEquals(listOf("${offers.getValue("Mail").id}shortcut:", "${offers.getValue("Mailing lists").id}shortcut:",
            "open:t2", "visit:https://archive.example/mail", "onpage", "search", "ask"), state.lines.map { it.key })
        assertEquals(Line.OnPage("mail", 2), state.lines[4])
        assertEquals(Line.Search("DuckDuckGo", "news.example"), state.lines[5])
        // "mail" equals the word given to the Mail offer, so that offer is marked as exact.
        assertTrue((state.marked as Line.Shortcut).offer.exact)
        assertEquals(mail, (state.marked as Line.Shortcut).offer.action)
        // A single word that starts a known site marks that site's line.
        sheet.type("arch")
        assertEquals("visit:https://archive.example/mail", sheet.current.value.marked?.key)
    }

    @Test
    fun withoutAStrongMatchTheMarkFallsToFeedbackAnAddressAskOrSearch() {
        open()
        // A "feedback:" prefix gives a feedback line with the text after the colon, and no offer
        // or index lines are listed.
        sheet.type("feedback: slow page")
        assertEquals(Line.Feedback("slow page"), sheet.current.value.marked)
        assertEquals(listOf("feedback", "search", "ask"), sheet.current.value.lines.map { it.key })
        // Text shaped like a host and path is marked as an address.
        sheet.type("example.org/path")
        assertTrue(sheet.current.value.marked is Line.Address)
        sheet.type("zebra")
        // With no strong match, ask is marked; a null reason means asking is available.
        assertEquals(Line.Ask(null), sheet.current.value.marked)
        // Turning asking off refreshes the lines: the ask line carries why, and search is marked.
        askOff.value = "offline"
        assertEquals(Line.Ask("offline"), sheet.current.value.lines.last())
        assertEquals(Line.Search("DuckDuckGo", "news.example"), sheet.current.value.marked)
        // Whitespace alone clears every line.
        sheet.type("   ")
        assertTrue(sheet.current.value.lines.isEmpty())
    }

    @Test
    fun pickingAShortcutCountsItsUseAndHandsOnItsAction() {
        open()
        sheet.type("mailing lists")
        val marked = sheet.current.value.marked as Line.Shortcut
        // Send only follows shortcuts that open a page.
        sheet.send()
        // The lists shortcut is a search, not an open, so send leaves the sheet shown.
        assertTrue(sheet.current.value.shown)
        // pick hands the shortcut's action to act, counts one use on its offer and hides the
        // sheet.
        sheet.pick(marked)
        assertEquals(listOf(lists), acted)
        assertEquals(1, memory.offers.value.single { it.title == "Mailing lists" }.uses)
        assertFalse(sheet.current.value.shown)
    }
}
