/*
 * Checks the generated AlviTecDb queries against real SQLite under Robolectric, one table family
 * per test, and the schema repair done both by LocalSchema.rebuild and by reopening a file through
 * AlviTecDb.driver. open() records every driver it makes, so close() shuts them all after the
 * test, including the file drivers that some tests add. Raw SQL through driver.execute builds
 * states that the query API does not produce, such as a need row, a dropped or narrowed table, or
 * a stray table. Most checks read rows back after a sequence of writes, so the order of calls
 * inside a test carries the meaning.
 */
package com.alvitec.core.db

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.system.LocalSchema
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlviTecDbTest {
    /**
     * Every driver the test opens, file-backed ones included, so none is left open after the test.
     */
    private val drivers = ArrayList<AndroidSqliteDriver>()
    private fun open(name: String? = null) =
        AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), name).also { drivers += it }
    private val driver = open()
    private val db = AlviTecDb(driver)
    private val q = db.indexQueries

    @After
    fun close() = drivers.forEach { it.close() }

    /**
     * Runs raw SQL and returns the first column of the first row, or null when the query yields no
     * row.
     */
    private fun text(sql: String): String? =
        driver.executeQuery(null, sql, { c -> QueryResult.Value(if (c.next().value) c.getString(0) else null) }, 0).value

    @Test
    fun fileDatabaseOpensInWriteAheadMode() {
        val file = AlviTecDb.driver(ApplicationProvider.getApplicationContext(), "wal-test.db").also { drivers += it }
        val mode = file.executeQuery(null, "PRAGMA journal_mode", { c -> c.next(); QueryResult.Value(c.getString(0)) }, 0).value
        assertEquals("wal", mode)
        // Writes through one AlviTecDb and reads through another over the same driver, so the
        // value goes through the file database itself.
        AlviTecDb(file).settingsQueries.put("k", "v")
        assertEquals("v", AlviTecDb(file).settingsQueries.get("k").executeAsOne())
    }

    @Test
    fun settingsKeepTheNewestValueAndWakeListeners() {
        val query = db.settingsQueries.get("theme")
        var woken = 0
        // The listener counts notifications: two puts give 2.
        query.addListener(Query.Listener { woken++ })
        db.settingsQueries.put("theme", "dark")
        db.settingsQueries.put("theme", "light")
        assertEquals("light", query.executeAsOne())
        assertNull(db.settingsQueries.get("other").executeAsOneOrNull())
        assertEquals(2, woken)
    }

    /**
     * Only the id and the used value vary between vault items; "b" with 7 lists before "a" with 5.
     */
    private fun item(id: String, used: Long) = q.insertItem(
        id, "login", "Mail", "ann", "a…", null, "mail.example", "[]", "password", "", null, "tag", null, null,
        byteArrayOf(1), byteArrayOf(2), 10, 10, used, null,
    )

    @Test
    fun vaultItemWithSitesTagsPendingAndTrash() {
        db.transaction {
            item("a", 5)
            item("b", 7)
            q.addSite(0, "a", "mail.example", "https://mail.example/login")
            // A second add of the same site keeps the first row.
            q.addSite(1, "a", "mail.example", "https://other.example")
            q.addTag("a", "work")
            // The repeated tag add leaves a single row.
            q.addTag("a", "work")
        }
        // verify turns the last column of the kept site row from the 0 it was added with into 1.
        q.verify("a", "mail.example")
        assertEquals(listOf(Vault_site("a", "mail.example", "https://mail.example/login", 1)), q.sites().executeAsList())
        assertEquals(listOf(Vault_tag("a", "work")), q.tags().executeAsList())
        assertEquals(listOf("b", "a"), q.items().executeAsList().map { it.id })
        assertArrayEquals(byteArrayOf(2), q.item("a").executeAsOne().payload)

        q.addPending("a", byteArrayOf(3), byteArrayOf(4))
        q.addPending("a", byteArrayOf(5), byteArrayOf(6))
        // Pending rows come back in insertion order, told apart by the first byte of sealed_key.
        assertEquals(listOf(3.toByte(), 5.toByte()), q.pending("a").executeAsList().map { it.sealed_key[0] })
        q.clearPending("a")
        assertTrue(q.pending("a").executeAsList().isEmpty())

        // Once marked deleted at 100, "a" leaves items and shows in trashed.
        q.setDeleted(100, "a")
        assertEquals(listOf("b"), q.items().executeAsList().map { it.id })
        assertEquals(listOf("a"), q.trashed().executeAsList())
        // deletedBefore is strict: 101 finds an item deleted at 100, while 100 finds none.
        assertEquals(listOf("a"), q.deletedBefore(101).executeAsList())
        assertTrue(q.deletedBefore(100).executeAsList().isEmpty())
        q.deleteItem("a")
        // saved reports whether the row still exists: false once deleteItem has run.
        assertFalse(q.saved("a").executeAsOne())
        assertTrue(q.saved("b").executeAsOne())
    }

    @Test
    fun visitsAndHistory() {
        q.insertVisit("tab1", "https://a.example/", "a.example", "", 1)
        q.insertVisit("tab1", "https://a.example/", "a.example", "", 3)
        q.insertVisit("tab2", "https://b.example/", "b.example", "B", 3)
        // Only the tab1 visit at 3 gets the title A; the one at 1 keeps its empty title until
        // fillVisitTitles.
        q.setLatestVisitTitle("A", "tab1", "https://a.example/")
        // With a threshold of 2, only a.example, visited twice, is returned.
        assertEquals(listOf(RepeatedSites("a.example", 2)), q.repeatedSites(2).executeAsList())
        assertEquals(listOf(TopSites("a.example", 2, 1), TopSites("b.example", 1, 3)), q.topSites(5).executeAsList())
        // history(2) takes the two newest visits, both at 3, B before A.
        assertEquals(listOf("B", "A"), q.history(2).executeAsList().map { it.title })
        // fillVisitTitles gives the earlier untitled visit of the URL the title A, so after the
        // later visit is deleted latestVisit still reports A.
        q.fillVisitTitles("A", "https://a.example/")
        val last = q.lastVisitOf("tab1", "https://a.example/").executeAsOne()
        assertEquals(3L, last.at)
        q.deleteVisit(last.id)
        assertEquals(LatestVisit("a.example", "A", 1), q.latestVisit("https://a.example/").executeAsOne())
        // Only b.example's visit at 3 comes back; a.example's remaining visit is at 1.
        assertEquals(listOf(VisitsSince("https://b.example/", "b.example", "B", 1, 3, 3)), q.visitsSince(1, 10).executeAsList())
        // visitsLike takes a LIKE pattern, with % as the wildcard.
        assertEquals(listOf("https://a.example/"), q.visitsLike("%a.example%").executeAsList().map { it.url })
    }

    @Test
    fun pagesSuspendAndList() {
        q.insertPage("p1", "https://a.example/", null, "user", "live", 0, 1)
        q.insertPage("p2", "https://b.example/", "B", "agent", "closed", 0, 2)
        // suspendLive turns the live p1 into suspended; openPages leaves out the closed p2.
        q.suspendLive()
        assertEquals(listOf("p1" to "suspended"), q.openPages().executeAsList().map { it.id to it.state })
        // A null title is stored and read back as an empty string.
        assertEquals("", q.page("p1").executeAsOne().title)
    }

    @Test
    fun tasksAndNeeds() {
        q.insert("t1", "Book", null, "task", "{}", "running", 1, 1)
        q.insert("t2", "Read", "agent", "task", "{}", "queued", 2, 2)
        q.setTabs("[\"tab1\"]", "t1")
        val task = q.task("t1").executeAsOne()
        // A null agent reads back as "".
        assertEquals("" to "[\"tab1\"]", task.agent to task.tabs)
        assertEquals(listOf("t1", "t2"), q.tasksIn(listOf("running", "queued")).executeAsList().map { it.id })
        q.setState(5, "done", "ok", "t1")
        assertEquals(listOf("t2"), q.tasksIn(listOf("running", "queued")).executeAsList().map { it.id })

        // The need row is inserted by raw SQL.
        driver.execute(null, "INSERT INTO need(id, task_id, question, reply, options, at) VALUES ('n1', 't1', 'Which?', 'choice', '[]', 1)", 0)
        assertEquals(listOf("n1"), q.openNeeds("t1").executeAsList().map { it.id })
        q.answerNeed("first", "n1")
        q.answerNeed("second", "n1")
        // answerNeed keeps the first answer; the second call does not overwrite it, and the
        // answered need drops out of openNeeds.
        assertEquals("first", q.need("n1").executeAsOne().answer)
        assertTrue(q.openNeeds("t1").executeAsList().isEmpty())
    }

    @Test
    fun outboxQueuesOncePerClientUntilSent() {
        db.outboxQueries.insert("c1", "one")
        db.outboxQueries.insert("c2", "two")
        db.outboxQueries.insert("c1", "one again")
        assertEquals(setOf("c1", "c2"), db.outboxQueries.pending().executeAsList().map { it.client_id }.toSet())
        db.outboxQueries.sent("c1")
        // After sent("c1") only c2's row remains, with its own text.
        assertEquals(listOf(Outbox("c2", "two")), db.outboxQueries.pending().executeAsList())
    }

    @Test
    fun wishesUpsertOnTheirKey() {
        val w = db.wishesQueries
        w.upsert("translate", "site", "a.example", "Always", 1)
        // The same (translate, site, a.example) key replaces title and at in place; the lang key
        // adds a second row, so all() holds 2.
        w.upsert("translate", "site", "a.example", "Always now", 2)
        w.upsert("translate", "lang", "fr", "French", 3)
        val found = w.find("translate", "site", "a.example").executeAsOne()
        assertEquals("Always now" to 2L, found.title to found.at)
        assertEquals(2, w.all().executeAsList().size)
        w.delete(found.id)
        assertNull(w.get(found.id).executeAsOneOrNull())
    }

    /**
     * lastId must be read right after insertDoc, so that the text row is filed under the new
     * document's id.
     */
    private fun put(source: String, ref: String, title: String, lead: String, at: Long, weight: Long, words: String): Long {
        q.insertDoc(source, ref, "https://$ref", title, "", lead, at, weight)
        val id = q.lastId().executeAsOne()
        q.insertText(id, title, words)
        return id
    }

    @Test
    fun searchIndexMatchesPrefixesWithinSourcesAndTimes() {
        // Maps each match row to its id, ref and words.
        val hit = { id: Long, _: String, ref: String, _: String?, _: String, _: String, _: String, _: Long, _: Long, words: String? -> Triple(id, ref, words) }
        val a = db.transactionWithResult { put("history", "a.example", "Hello world", "site:a.example", 10, 2, "greeting page") }
        put("page", "b.example", "Help desk", "site:a.example", 20, 3, "support")
        put("page", "c.example", "Other", "site:c.example", 30, 0, "nothing here")

        // "hel" as a quoted prefix term matches "Hello" and "Help" but not "Other", across both
        // sources.
        assertEquals(setOf("a.example", "b.example"), q.match("\"hel\"*", hit).executeAsList().map { it.second }.toSet())
        // Both prefixes must match, so only "Hello world" is left.
        assertEquals(listOf(Triple(a, "a.example", "greeting page")), q.match("\"hel\"* \"wor\"*", hit).executeAsList())
        assertEquals(listOf("b.example"), q.matchIn("\"hel\"*", setOf("page"), hit).executeAsList().map { it.second })
        // b.example at 20 is not returned for the range 0 to 20, so the upper end is excluded.
        assertTrue(q.matchInWithin("\"hel\"*", setOf("page"), 0, 20, hit).executeAsList().isEmpty())
        // Newest first: c at 30 before b at 20.
        assertEquals(listOf("c.example", "b.example"), q.recent(setOf("page"), 5).executeAsList().map { it.ref })
        // For 15 to 30, only b at 20 is returned: a at 10 is below the range and c at 30 sits on
        // its excluded upper end.
        assertEquals(listOf("b.example"), q.recentWithin(setOf("page", "history"), 15, 30, 5).executeAsList().map { it.ref })
        // Weights add up per lead: a's 2 and b's 3 give 5.
        assertEquals(listOf(SiteWeights("site:a.example", 5)), q.siteWeights(listOf("site:a.example")).executeAsList())

        val doc = q.docId("history", "a.example").executeAsOne()
        q.updateDoc(doc.url, "Goodbye", "", doc.lead, doc.at, 9, doc.id)
        // The old text row is removed before the new one is inserted under the same id.
        q.deleteText(doc.id)
        q.insertText(doc.id, "Goodbye", "farewell")
        assertEquals("farewell", q.textWords(doc.id).executeAsOne().words)
        // After the retitle to Goodbye, the "hel" prefix finds only b.example.
        assertEquals(listOf("b.example"), q.match("\"hel\"*", hit).executeAsList().map { it.second })
        assertEquals(listOf(doc.id), q.ids("history").executeAsList())
        q.deleteText(doc.id)
        q.deleteDoc(doc.id)
        assertNull(q.doc("history", "a.example").executeAsOneOrNull())
    }

    @Test
    fun rebuildRecreatesADriftedTableAndKeepsTheRest() {
        q.put("theme", "dark")
        q.insertVisit("tab1", "https://a.example/", "a.example", "A", 1)
        // The setting table is recreated with a single column, so it no longer matches the schema.
        driver.execute(null, "DROP TABLE setting", 0)
        driver.execute(null, "CREATE TABLE setting (key TEXT NOT NULL PRIMARY KEY)", 0)
        driver.execute(null, "CREATE TABLE stray (x INTEGER)", 0)

        // rebuild returns the names of the tables it changed: the narrowed setting and the stray
        // table, which it drops.
        val rebuilt = LocalSchema.rebuild(driver, open())
        assertEquals(setOf("setting", "stray"), rebuilt)
        assertNull(text("SELECT name FROM sqlite_master WHERE name = 'stray'"))
        q.put("theme", "light")
        assertEquals("light", q.get("theme").executeAsOne())
        // The visit table was untouched and keeps its row.
        assertEquals(1, q.history(10).executeAsList().size)
        // A second rebuild finds nothing left to change.
        assertTrue(LocalSchema.rebuild(driver, open()).isEmpty())
    }

    @Test
    fun openingTheFileRebuildsADriftedIndexedTableWithoutItsSearchRows() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // use closes the first driver before the file is opened again.
        AlviTecDb.driver(context, "drift-test.db").use { old ->
            val q = AlviTecDb(old).indexQueries
            for (source in listOf("page", "history")) {
                q.insertDoc(source, "a.example", "https://a.example", "A", "", "site:a.example", 1, 0)
                q.insertText(q.docId(source, "a.example").executeAsOne().id, "A", "words")
            }
            old.execute(null, "DROP TABLE page", 0)
            old.execute(null, "CREATE TABLE page (id TEXT NOT NULL PRIMARY KEY)", 0)
        }
        val file = AlviTecDb.driver(context, "drift-test.db").also { drivers += it }
        val count = { sql: String -> file.executeQuery(null, sql, { c -> c.next(); QueryResult.Value(c.getLong(0)) }, 0).value }
        // Reopening rebuilds the narrowed page table and drops only the page source's search rows:
        // history's document and the one remaining text row stay.
        assertEquals(1L, count("SELECT count(*) FROM search_doc WHERE source = 'history'"))
        assertEquals(0L, count("SELECT count(*) FROM search_doc WHERE source = 'page'"))
        assertEquals(1L, count("SELECT count(*) FROM search_text"))
        // The rebuilt page table has its 9 columns back.
        assertEquals(9L, count("SELECT count(*) FROM pragma_table_info('page')"))
    }
}
