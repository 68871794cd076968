/*
 * Checks Hearing.judge against a fake sheet field and a ModelRelay stub that records each request
 * and answers with a fixed JSON judgment, or with a Failed event when no answer is given. Each
 * judge call sends one HEAR request carrying the screen, the field's words and any earlier words.
 * The answer then either rewrites and sends the field, keeps the heard words as earlier for the
 * next call, or, on failure, appends them to the field.
 */
package com.alvitec.core.voice

import com.alvitec.app.voice.DelegatedSheet
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.SheetPort
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class HearingTest {
    private class Field(text: String) : SheetPort {
        override val words = MutableStateFlow(text)
        override val shown = MutableStateFlow(true)
        var sent = 0
        override fun heard(words: String) { this.words.value = words }
        override fun open(overSite: Boolean) {}
        override fun edit(words: String) { this.words.value = words }
        override fun close() {}
        override fun history() {}
        override fun send() { sent++ }
    }

    private val asked = ArrayList<RelayRequest>()

    /**
     * A null answer makes the relay emit Failed("down", true); otherwise it emits Done with the
     * given JSON.
     */
    private fun hearing(field: Field, answer: JsonElement?): Hearing = Hearing().apply {
        relay = ModelRelay { request ->
            asked += request
            (if (answer == null) flowOf(RelayEvent.Failed("down", true)) else flowOf(RelayEvent.Done(answer, ""))) as Flow<Any?>
        }
        // The sheet delegates to the field given here, so each test reads its results back from
        // that field.
        sheet = DelegatedSheet().also { it.to = { field } }
        thoughts = Channel()
        over = { Over(url = "https://news.example/a/b", title = "News") }
        canJudge = { true }
        judging = MutableStateFlow(false)
    }

    @Test
    fun judgmentRewritesAndSendsThroughTheRelay() = runBlocking {
        val field = Field("weather")
        val hearing = hearing(field, Json.parseToJsonElement("""{"request":"weather in Oslo","send":true}"""))
        // The answer rewrites the field to "weather in Oslo" and, with send true, calls send once.
        hearing.judge("in Oslo, send it")
        assertEquals("weather in Oslo", field.words.value)
        assertEquals(1, field.sent)
        val data = asked.single().input.jsonObject
        assertEquals(Feature.HEAR, asked.single().feature)
        assertEquals("page: News (news.example)", data["screen"]!!.jsonPrimitive.content)
        assertEquals("weather", data["field"]!!.jsonPrimitive.content)
        // Once sent, nothing is held over as earlier words.
        assertNull(hearing.earlier)
    }

    @Test
    fun wordsNeitherRewrittenNorSentAreKeptForTheNextThought() = runBlocking {
        val field = Field("")
        // With a null request and send false, the field is left alone and the heard words are kept
        // in earlier.
        val hearing = hearing(field, Json.parseToJsonElement("""{"request":null,"send":false}"""))
        hearing.judge("hmm let me think")
        assertNotNull(hearing.earlier)
        assertEquals(0, field.sent)
        hearing.judge("flights to Rome")
        // The second judge call carries the kept words under "earlier" in its request.
        assertEquals("hmm let me think", asked.last().input.jsonObject["earlier"]!!.jsonPrimitive.content)
    }

    @Test
    fun withoutAJudgmentTheWordsAreAppended() = runBlocking {
        val field = Field("cheap")
        val hearing = hearing(field, null)
        // The relay fails, so the words are appended with a space: "cheap" + " " + "flights" =
        // "cheap flights", nothing is sent, and judging is back to false.
        hearing.judge("flights")
        assertEquals("cheap flights", field.words.value)
        assertEquals(0, field.sent)
        assertFalse(hearing.judging.value)
    }
}
