/*
 * Runs QaTimeline over a QaQueueDb queue and a Backend signed in against a MockWebServer. Events
 * are recorded after the timeline is switched on, and the background writer stores them in the
 * queue. send() then posts the queued batch, and the test reads it back from the server. The tests
 * check that filled-in text is masked, that private events lose their content, and that the queue
 * is cleared on 204 and on 400 but kept on 503.
 */
package com.alvitec.core.system

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.relay.Filled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QaTimelineTest {
    /**
     * Started here at construction and closed after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Runs the timeline's background writer; it is cancelled in stop so the writer does not
     * outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val queue = QaQueueDb(context)
    /**
     * Values added here are masked as "•••" wherever they appear in recorded text.
     */
    private val filled = Filled()

    @After
    fun stop() {
        scope.cancel()
        server.close()
    }

    /**
     * Signs in and takes that request off the server, so the next takeRequest is the batch upload.
     */
    private fun backend() = runBlocking {
        TestKeyStore.install()
        val store = KeystoreCredentialStore().apply { prefs = context.getSharedPreferences("backend", 0) }
        Backend(store, server.url("/").toString().trimEnd('/')).also {
            server.enqueue(MockResponse.Builder().body("""{"token":"t1","accountId":"a1"}""").build())
            it.signIn("invite")
            server.takeRequest()
        }
    }

    /**
     * Builds a flat JSON object of string fields.
     */
    private fun fields(vararg pairs: Pair<String, String>) = buildJsonObject { pairs.forEach { (k, v) -> put(k, v) } }

    @Test
    fun typedSecretsAndPrivateTabsAreScrubbedAndABatchIsUploaded() = runBlocking {
        // The build field is passed in as base fields; the batch checks below look only at the
        // recorded events.
        val timeline = QaTimeline(queue, backend(), fields("build" to "12"), filled, scope)
        // Added before the tap is recorded, so "pass hunter22 now" goes out as "pass ••• now".
        filled.add("hunter22")
        timeline.switch(true)
        // The session line is stored by the background writer; wait for it.
        while (queue.pending().isEmpty()) Thread.sleep(5)
        timeline.record("tap", fields("text" to "pass hunter22 now"), true)
        // From here on every event counts as private.
        timeline.private = { true }
        // Private screen event: subject is dropped, name stays and "private": true is added.
        timeline.record("screen", fields("subject" to "bank", "name" to "home"), true)
        // Private tap: its text is dropped, leaving only {"private": true}.
        timeline.record("tap", fields("text" to "in a private tab"), true)
        server.enqueue(MockResponse.Builder().code(204).build())
        assertTrue(timeline.send())

        val events = Json.parseToJsonElement(server.takeRequest().body!!.utf8()).jsonObject.getValue("events").jsonArray
        // The session line is removed, leaving the three recorded events in the order they were
        // recorded.
        val kept = events.map { it.jsonObject }.filter { it.getValue("kind").jsonPrimitive.content != "session" }
        assertEquals(listOf("pass ••• now"), listOf(kept[0].getValue("fields").jsonObject.getValue("text").jsonPrimitive.content))
        assertEquals(Json.parseToJsonElement("""{"name":"home","private":true}"""), kept[1].getValue("fields"))
        assertEquals(Json.parseToJsonElement("""{"private":true}"""), kept[2].getValue("fields"))
        // A 204 clears every queued line, the session line included.
        assertEquals(emptyList<String>(), queue.pending())
    }

    @Test
    fun aFailedUploadKeepsTheBatchForLater() = runBlocking {
        // No base fields are needed to check queue handling.
        val timeline = QaTimeline(queue, backend(), JsonObject(emptyMap()), filled, scope)
        timeline.switch(true)
        // The session line is stored by the background writer; wait for it.
        while (queue.pending().isEmpty()) Thread.sleep(5)
        timeline.record("tap", fields("x" to "1"), true)
        server.enqueue(MockResponse.Builder().code(503).build())
        // A 503 returns false and keeps both the session line and the tap.
        assertEquals(false, timeline.send())
        assertEquals(2, queue.pending().size)
        // A rejected batch (400) is dropped, so it can't block the queue.
        server.enqueue(MockResponse.Builder().code(400).build())
        assertEquals(true, timeline.send())
        assertEquals(emptyList<String>(), queue.pending())
    }
}
