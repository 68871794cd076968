/*
 * Runs Preparation against an in-memory database, with a relay whose single answer the test swaps
 * and a clock read from now that the test moves forward. One visit is followed through a failed
 * pass, a pass that is still waiting, a successful pass and a pass with nothing new. Along the way
 * the test checks the failure count kept in settings under memory_failures and how many requests
 * reach the relay.
 */
package com.alvitec.core.memory

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.Index
import com.alvitec.core.system.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreparationTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    private val settings = Settings().also { it.db = db }
    private val memory = Memory(db)
    private var now = 1_000_000_000L
    private val sent = ArrayList<RelayRequest>()
    /**
     * Each run first gets a failing answer, until the test replaces it.
     */
    private var answer: RelayEvent = RelayEvent.Failed("http 500", false)
    private val relay = ModelRelay { request -> sent += request; flowOf(answer) }
    private val pass = Preparation(
        db, memory, Pages(db.pagesQueries, Index(db)), settings, relay, MutableStateFlow(Mode.Normal), { now }, { "t$it" },
    )

    @After
    fun close() = driver.close()

    @Test
    fun aFailedPassWaitsTwoHoursThenTriesAgain() = runBlocking {
        db.pagesQueries.insertVisit("p1", "https://mail.example/in", "mail.example", "Inbox", now)
        assertEquals(PassResult.Failed, pass.run())
        // The failure count is stored as the text "1".
        assertEquals("1", settings.get("memory_failures"))

        // One hour after the failure the pass waits and makes no request, so the relay count stays
        // 1.
        now += 3_600_000
        assertEquals(PassResult.Waiting, pass.run())
        assertEquals(1, sent.size)

        // 3,600,000 + 3,600,001 ms puts the clock just past two hours since the failure, so the
        // pass runs again.
        now += 3_600_001
        answer = RelayEvent.Done(
            Json.parseToJsonElement(
                """{"forget":[],"dropOffers":[],"memories":[{"id":null,"text":"Reads mail daily","source":"visits"}],
                   "offers":[],"pageWords":[]}""",
            ),
            "b",
        )
        assertEquals(PassResult.Prepared, pass.run())
        assertEquals(2, sent.size)
        // A successful pass removes the failure count.
        assertNull(settings.get("memory_failures"))
        assertEquals(listOf("Reads mail daily"), memory.memories.value.map { it.text })
        // The visits sent are not sent again.
        assertEquals(PassResult.NothingNew, pass.run())
    }
}
