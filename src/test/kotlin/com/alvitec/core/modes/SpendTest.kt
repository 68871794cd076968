/*
 * Tests the account's month as Spend reads it from the backend, with its pace against the
 * allowance, and the mode loops that the app start runs: a low-token choice ends with its day,
 * and coming back online clears an unreachable relay.
 */
package com.alvitec.core.modes

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.SignIn
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.system.LowTokenChoice
import com.alvitec.core.system.Settings
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpendTest {
    /**
     * Serves both the sign-in and the /api/me answers, in the order they are enqueued.
     */
    private val server = MockWebServer()

    /** The 10th of a 31-day month. */
    private val clock = object : Clock {
        // A fixed instant, so the pace check always sees the same day of the month.
        override fun now() = Instant.parse("2026-12-10T12:00:00Z")
    }

    @After
    fun stop() = server.close()

    /**
     * spentUsd and the single feature's costUsd both take the given amount; the allowance is
     * always 15.
     */
    private fun me(spent: Double) = MockResponse.Builder()
        .body("""{"spentUsd":$spent,"monthlyUsd":15,"features":[{"feature":"answer","calls":2,"inputTokens":40,"cachedTokens":0,"outputTokens":9,"costUsd":$spent}]}""")
        .build()

    @Test
    fun theMonthIsReadAgainOnEachAskAndAFailedReadKeepsIt() = runBlocking {
        server.start()
        TestKeyStore.install()
        val store = KeystoreCredentialStore().apply {
            prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("backend", 0)
        }
        val backend = Backend(store, server.url("/").toString().trimEnd('/'))
        // The sign-in answer is enqueued first; takeRequest then consumes its request, so the
        // later takeRequest sees the first /api/me read.
        server.enqueue(MockResponse.Builder().body("""{"token":"t1","accountId":"a1"}""").build())
        assertEquals(SignIn.Ok, backend.signIn("invite"))
        server.takeRequest()
        val spend = Spend(backend, clock)
        // $6 by the 10th is on pace for $18.60, past the $15 allowance; $3 is on pace for $9.30.
        server.enqueue(me(6.0))
        server.enqueue(me(3.0))
        server.enqueue(MockResponse.Builder().code(500).build())
        // refresh keeps running until cancelled, and each emission on asks makes it read the month
        // again.
        val job = launch { spend.refresh() }
        withTimeout(10.seconds) {
            assertEquals(6.0, spend.me.first { it != null }!!.spentUsd, 0.0)
            assertTrue(spend.fill.value!!.behind)
            spend.asks.tryEmit(Unit)
            assertEquals("answer", spend.me.first { it?.spentUsd == 3.0 }!!.features.single().feature)
            assertFalse(spend.fill.value!!.behind)
            spend.asks.tryEmit(Unit)
            // Waits until the fourth request, the one answered with 500, has reached the server.
            while (server.requestCount < 4) kotlinx.coroutines.delay(20)
        }
        job.cancel()
        // The first /api/me request carries the token from sign-in as a Bearer header.
        val read = server.takeRequest()
        assertEquals("GET", read.method)
        assertEquals("/api/me", read.url.encodedPath)
        assertEquals("Bearer t1", read.headers["Authorization"])
        // The failed read leaves the last good month of 3.0 in place.
        assertEquals(3.0, spend.me.value!!.spentUsd, 0.0)
    }

    @Test
    fun aLowTokenChoiceEndsWithItsDayAndComingOnlineClearsUnreachable() = runBlocking {
        val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
        val modes = Modes().apply {
            settings = Settings().also { it.db = AlviTecDb(driver) as AlviTecDbImpl }
            this.clock = object : Clock {
                override fun now() = Clock.System.now()
            }
            unreachable = MutableStateFlow(true)
            choice = MutableStateFlow(null)
        }
        modes.settings.put("low_token", "on|1")
        val online = MutableStateFlow(false)
        // Both loops run inside runBlocking and must be cancelled before the test can return.
        val loops = listOf(launch { modes.runModeChoice() }, launch { modes.watchOnline(online) })
        withTimeout(10.seconds) {
            // The choice expires after 0.2 seconds; runModeChoice then sets it to null and removes
            // the stored low_token setting.
            modes.choice.value = LowTokenChoice(true, Clock.System.now() + 0.2.seconds)
            modes.choice.first { it == null }
            assertNull(modes.settings.get("low_token"))
            // The value at the start is no change; going online is.
            assertTrue(modes.unreachable.value)
            online.value = true
            modes.unreachable.first { !it }
        }
        // Cancelling the loops lets runBlocking finish; the in-memory driver is closed afterwards.
        loops.forEach { it.cancel() }
        driver.close()
    }
}
