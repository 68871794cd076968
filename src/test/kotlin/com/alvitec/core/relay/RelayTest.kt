/*
 * Exercises SseRelay against a local MockWebServer that plays back server-sent-event bodies and
 * error responses. Each test queues one response, then either collects everything relay.call emits
 * or folds one turn with relay.turn. The backend points at the server's base URL and holds a
 * credential, whose token must reach the Authorization header. The asserted events show the
 * parsing rules: comments and unknown events are dropped, multi-line data is joined, anything
 * after done is ignored, and HTTP or connection failures become a single Failed event with a retry
 * flag.
 */
package com.alvitec.core.relay

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.Credential
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val server = MockWebServer()
    private lateinit var relay: SseRelay
    /**
     * Shared by every test; its agent, feature and input are what the last test expects to find
     * serialized in the request body.
     */
    private val request = RelayRequest("fill", Feature.FILL, buildJsonObject { put("ask", "log in") })

    @Before
    fun start() {
        server.start()
        // The credential store is given plain shared preferences from the Robolectric context.
        val store = KeystoreCredentialStore().apply {
            prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("relay", 0)
        }
        // trimEnd drops the trailing slash of the server's root URL, so the backend gets a base
        // URL without one.
        val backend = Backend(store, server.url("/").toString().trimEnd('/'))
        // Setting a current credential lets requests carry the token tok.
        backend.current.value = Credential("tok", "acct")
        relay = SseRelay(backend)
    }

    @After
    fun stop() = server.close()

    private fun stream(body: String) =
        server.enqueue(MockResponse.Builder().setHeader("Content-Type", "text/event-stream").body(body).build())

    /**
     * Blocks until the flow completes, so each call consumes one queued response and returns every
     * event it emitted.
     */
    private fun events() = runBlocking { relay.call(request).toList() }

    @Test
    fun eventsAreJoinedAndTheStreamStopsAtDone() {
        // The comment line and the ping event leave no trace in the result; the second text event
        // splits its JSON over two data lines that are joined before parsing; the text after done
        // never appears.
        stream(
            ": warming up\n\nevent: text\ndata: {\"delta\":\"a\"}\n\nevent: ping\ndata: {}\n\n" +
                "event: text\ndata: {\"delta\":\ndata: \"b\"}\n\nevent: done\ndata: {\"blob\":\"x\",\"output\":null}\n\n" +
                "event: text\ndata: {\"delta\":\"late\"}\n\n",
        )
        assertEquals(
            listOf(RelayEvent.Text("a"), RelayEvent.Text("b"), RelayEvent.Done(null, "x")),
            events(),
        )
    }

    @Test
    fun cutOrMalformedStreamsFail() {
        // A stream that closes before any done event ends with a retryable failure.
        stream("event: text\ndata: {\"delta\":\"a\"}\n\n")
        assertEquals(RelayEvent.Failed("stream ended without done", retryable = true), events().last())
        // A usage event whose inputTokens is not a number fails the whole call with one
        // non-retryable Failed and no other events.
        stream("event: usage\ndata: {\"inputTokens\":\"many\"}\n\n")
        assertEquals(listOf(RelayEvent.Failed("malformed usage event", retryable = false)), events())
        // With the server closed the connection fails, so the single event has a reason starting
        // with "unreachable: " and is retryable.
        server.close()
        val down = events().single() as RelayEvent.Failed
        assertTrue(down.reason, down.reason.startsWith("unreachable: ") && down.retryable)
    }

    @Test
    fun errorBodiesBecomeReasons() {
        // Reasons read "http <code>", then the error code, then "at <field>"; rate_limited is kept
        // but "Bad Code" is left out. 429, 408 and 503 come back retryable, while 400 and 404 do
        // not.
        val cases = listOf(
            Triple(429, """{"error":{"code":"rate_limited","field":"input.ask"}}""", RelayEvent.Failed("http 429 rate_limited at input.ask", true)),
            Triple(400, """{"error":{"code":"Bad Code","field":"input"}}""", RelayEvent.Failed("http 400 at input", false)),
            Triple(404, "", RelayEvent.Failed("http 404", false)),
            Triple(408, "", RelayEvent.Failed("http 408", true)),
            Triple(503, "busy", RelayEvent.Failed("http 503", true)),
        )
        for ((code, body, failed) in cases) {
            // OkHttp itself sends a request again once after a 408.
            repeat(if (code == 408) 2 else 1) { server.enqueue(MockResponse.Builder().code(code).body(body).build()) }
            assertEquals(listOf(failed), events())
        }
    }

    @Test
    fun oneTurnFoldsIntoDoneWithUsage() = runBlocking {
        stream(
            "event: search\ndata: {\"query\":\"bank login\"}\n\n" +
                "event: text\ndata: {\"delta\":\"Fill \"}\n\nevent: text\ndata: {\"delta\":\"it\"}\n\n" +
                "event: tool_call\ndata: {\"id\":\"c1\",\"name\":\"fill\",\"arguments\":{\"field\":\"f1\"}}\n\n" +
                "event: usage\ndata: {\"inputTokens\":120,\"cachedTokens\":20,\"outputTokens\":7,\"costUsd\":0.0015}\n\n" +
                "event: done\ndata: {\"blob\":\"b1\",\"output\":{\"ok\":true}}\n\n",
        )
        val searched = ArrayList<RelayEvent.Searched>()
        // The turn joins the text deltas into "Fill it", keeps the tool call and usage, and takes
        // output and blob from done; the search event goes to onSearched instead of into the
        // result.
        val turn = relay.turn(request, onSearched = { searched.add(it) })
        assertEquals(
            Turn.Done(
                buildJsonObject { put("ok", true) },
                "b1",
                "Fill it",
                listOf(RelayEvent.ToolCall("c1", "fill", JsonObject(mapOf("field" to JsonPrimitive("f1"))))),
                RelayEvent.Usage(120, 20, 7, 0.0015),
            ),
            turn,
        )
        // The search event carried only a query, so its second field is null.
        assertEquals(listOf(RelayEvent.Searched("bank login", null)), searched)
        // Returns the one request the turn sent, so its header and body can be checked.
        val sent = server.takeRequest()
        assertEquals("Bearer tok", sent.headers["Authorization"])
        // The feature is written in lowercase, and the keys come in the order agent, feature,
        // input.
        assertEquals("""{"agent":"fill","feature":"fill","input":{"ask":"log in"}}""", sent.body!!.utf8())
    }
}
