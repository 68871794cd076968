/*
 * Drives Feedback against a MockWebServer through a Backend that has already signed in, so every
 * post carries the bearer token. The setup queues the sign-in reply and consumes that request, so
 * the first takeRequest in a test is a feedback post. The tests check the posted body fields and
 * which outbox rows a flush keeps after each kind of status code.
 */
package com.alvitec.core.system

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.SignIn
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val server = MockWebServer()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver)
    private lateinit var feedback: Feedback

    @Before
    fun start() = runBlocking {
        server.start()
        // Installed before the credential store and the sign-in below use it.
        TestKeyStore.install()
        val store = KeystoreCredentialStore().apply {
            prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("backend", 0)
        }
        // The server URL ends in a slash, which is trimmed so the posted path reads exactly
        // "/api/feedback".
        val backend = Backend(store, server.url("/").toString().trimEnd('/'))
        server.enqueue(MockResponse.Builder().body("""{"token":"t1","accountId":"a1"}""").build())
        assertEquals(SignIn.Ok, backend.signIn("invite"))
        // Takes the sign-in request off the server's queue, so later takeRequest calls return
        // feedback posts.
        server.takeRequest()
        feedback = Feedback(db, backend, AppInfo("1.2", 12, "Pixel", "15"))
    }

    @After
    fun stop() {
        server.close()
        driver.close()
    }

    /**
     * Client ids of the outbox rows still waiting, in the order the query returns them.
     */
    private fun pending() = db.outboxQueries.pending().executeAsList().map { it.client_id }

    @Test
    fun typedFeedbackIsPostedWithTheBodyFieldsAndLeavesTheOutbox() = runBlocking {
        server.enqueue(MockResponse.Builder().code(204).build())
        var stored = false
        // The screenshot bytes 1 and 2 go out Base64-encoded as "AQI=", and the callback must run
        // on a successful send.
        assertEquals(Delivery.Sent, feedback.words("The page froze", "shell", byteArrayOf(1, 2), { stored = true }))
        val sent = server.takeRequest()
        assertEquals("/api/feedback", sent.url.encodedPath)
        assertEquals("Bearer t1", sent.headers["Authorization"])
        val body = Json.parseToJsonElement(sent.body!!.utf8()).jsonObject
        assertEquals("words", body.getValue("kind").jsonPrimitive.content)
        assertEquals("12", body.getValue("versionCode").jsonPrimitive.content)
        assertEquals("Pixel", body.getValue("phone").jsonPrimitive.content)
        assertEquals("15", body.getValue("android").jsonPrimitive.content)
        assertEquals("AQI=", body.getValue("screenshot").jsonPrimitive.content)
        assertEquals(true, stored)
        // A sent entry leaves no outbox row behind.
        assertEquals(emptyList<String>(), pending())
    }

    @Test
    fun flushKeepsWhatCanBeRetriedAndRefusesOtherClientErrors() = runBlocking {
        // Three crash reports queue three outbox rows, named a, b and c in pending order.
        repeat(3) { feedback.crash("shell", IllegalStateException("boom")) }
        val (a, b, c) = pending()
        // The replies are matched in order: a gets 204, b gets 422 and c gets 503.
        server.enqueue(MockResponse.Builder().code(204).build())
        server.enqueue(MockResponse.Builder().code(422).build())
        server.enqueue(MockResponse.Builder().code(503).build())
        feedback.flush()
        // 2xx is sent; another 4xx is refused but kept; a 5xx ends the pass with the rest kept.
        assertEquals(listOf(b, c), pending())
        assertEquals(setOf(b), feedback.refused)
        // The sign-in request was already taken in the setup, so this is the first flush post, the
        // one for a.
        val first = Json.parseToJsonElement(server.takeRequest().body!!.utf8()).jsonObject
        assertEquals(a, first.getValue("clientId").jsonPrimitive.content)
        val crash = first.getValue("crash").jsonObject
        // The crash carries the exception's fully qualified class name.
        assertEquals("java.lang.IllegalStateException", crash.getValue("className").jsonPrimitive.content)
        server.enqueue(MockResponse.Builder().code(401).build())
        feedback.flush()
        assertEquals(listOf(b, c), pending())
        // Five requests are the sign-in, three posts in the first pass and exactly one in the
        // second, so the 401 pass sends a single post and leaves b and c pending.
        assertEquals(5, server.requestCount)
    }
}
