/*
 * Tests Answers.look against a relay double that records each request and answers with fixed JSON.
 * The lookups for passwords, memories and history are lambdas set on Answers before use, along
 * with whereabouts and the relay. look sends the chosen source's text to the relay as the
 * grounding, and turns the JSON output into the answer's text, value and source, or into null.
 */
package com.alvitec.core.custom

import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.LookIn
import com.alvitec.core.shell.Over
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnswersTest {
    /** A relay that answers every request with [reply] as the turn's output and keeps the requests. */
    private class Replying(private val reply: String) : ModelRelay {
        val sent = ArrayList<RelayRequest>()
        override fun call(relayRequest: RelayRequest): Flow<Any> {
            sent += relayRequest
            // Every request gets the same Done, carrying the parsed reply.
            return flowOf(RelayEvent.Done(Json.parseToJsonElement(reply), "b1"))
        }
    }

    private fun answers(relay: ModelRelay, found: SavedItems?) = Answers().apply {
        // Returns the SavedItems given, or null for a query that found none.
        passwords = { found }
        memories = { emptyList() }
        whereabouts = PhoneWhereabouts(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Unconfined))
        this.relay = relay
    }

    @Test
    fun anAnswerFromPasswordsKeepsThePlainWordsAndTheFirstWebSource() = runBlocking {
        val relay = Replying(
            """{"reply":" It is [the work login](vault) ","sources":[{"url":"vault:1","title":"Work"},""" +
                """{"url":"https://mail.example/","title":""}],"value":" ana@mail.example "}""",
        )
        val found = answers(relay, SavedItems("Work · ana@mail.example"))
            .look("Which email for work?", LookIn.Passwords, Over(), emptyList(), null)!!

        // Link markup keeps only its words, and the reply and value are trimmed. The vault: source
        // is passed over for the web one, whose empty title falls back to its URL.
        assertEquals("It is the work login", found.text)
        assertEquals("ana@mail.example", found.value)
        assertEquals("https://mail.example/", found.source!!.title)
        // The grounding is the saved items the query found, sent as passwords.
        val data = relay.sent.single().input.jsonObject
        assertEquals("passwords", data["from"]!!.jsonPrimitive.content)
        assertEquals("Work · ana@mail.example", data["source"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun historyIsNotReadFromAPrivatePageAndABlankReplyIsNoAnswer() = runBlocking {
        val relay = Replying("""{"reply":"  "}""")
        val answers = answers(relay, null).apply { history = { "visited a.example" } }
        // The request is still sent, but with a fixed note in place of history, and a reply of
        // only spaces gives no answer.
        assertNull(answers.look("Where was I?", LookIn.History, Over(isPrivate = true), emptyList(), null))
        val text = relay.sent.single().input.jsonObject["source"]!!.jsonObject["text"]!!.jsonPrimitive.content
        assertEquals("History isn't read from a private page.", text)
    }
}
