/*
 * Drives Ask with a fake relay that answers each request with the next canned JSON output and
 * records what it was sent. The ask helper wires Ask to an unconfined coroutine scope, an Answers
 * helper with no memories, and fresh state flows for the sheet and exchange. Each start launches
 * work held in job, which the tests join before reading what the sheet shows. The exchange keeps
 * earlier question and reply pairs and sends them with follow-up questions until close clears it.
 */
package com.alvitec.core.request

import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.custom.Answers
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.shell.Over
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskTest {
    /** A relay that answers each request with the next reply as the turn's output. */
    private class Replying(vararg replies: String) : ModelRelay {
        /**
         * removeFirst throws once the replies run out, so each test queues exactly as many replies
         * as the questions it asks.
         */
        private val left = ArrayDeque(replies.toList())
        val sent = ArrayList<RelayRequest>()
        override fun call(relayRequest: RelayRequest): Flow<Any> {
            sent += relayRequest
            // Every reply arrives as one Done event with blob b1, with no streamed text before it.
            return flowOf(RelayEvent.Done(Json.parseToJsonElement(left.removeFirst()), "b1"))
        }
    }

    private fun ask(relay: Replying) = Ask().apply {
        // Unconfined runs launched coroutines at once on the caller's thread until they first
        // suspend.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        this.relay = relay
        this.scope = scope
        shell = ShellRequests()
        looking = Answers().apply {
            this.relay = relay
            memories = { emptyList() }
            whereabouts = PhoneWhereabouts(ApplicationProvider.getApplicationContext(), scope)
        }
        // current and sheet are the same flow, so what Ask writes to sheet can be read back
        // through current.
        current = MutableStateFlow<AnswerSheet?>(null)
        sheet = current
        showingNow = MutableStateFlow(false)
        over = Over()
        exchange = ArrayList()
    }

    @Test
    fun aQuestionIsAnsweredFromTheWebAndAFollowUpCarriesTheExchange() = runBlocking {
        val relay = Replying(
            """{"reply":"Paris is the capital.","sources":[{"url":"https://atlas.example/fr","title":"Atlas"}]}""",
            """{"reply":"About 2 million people."}""",
        )
        val ask = ask(relay)
        ask.start("What is the capital of France?")
        // Joining the job waits until the reply has been put on the sheet.
        ask.job!!.join()
        val answer = ask.current.value!!.shown as Shown.Answer
        assertEquals("Paris is the capital.", answer.text)
        assertEquals("https://atlas.example/fr", answer.source!!.url)
        // No page is open under the sheet, so the question is looked up on the web.
        assertEquals("web", relay.sent[0].input.jsonObject["from"]!!.jsonPrimitive.content)

        ask.start("How many live there?")
        ask.job!!.join()
        assertEquals("About 2 million people.", (ask.current.value!!.shown as Shown.Answer).text)
        // The follow-up request carries the earlier exchange as a one-item thread: the question, a
        // middle dot, then the reply.
        val thread = relay.sent[1].input.jsonObject["thread"]!!.jsonArray
        assertEquals("What is the capital of France? · Paris is the capital.", thread.single().jsonPrimitive.content)

        // close empties the sheet and forgets the exchange, so the next question goes out without
        // a thread.
        ask.close()
        assertNull(ask.current.value)
        assertTrue(ask.exchange.isEmpty())
    }

    @Test
    fun aBlankReplyShowsThatNoAnswerCame() = runBlocking {
        val ask = ask(Replying("""{"reply":"  "}"""))
        ask.start("Anything?")
        ask.job!!.join()
        // A reply of only spaces counts as no answer: Failed is shown and nothing is added to the
        // exchange.
        assertTrue(ask.current.value!!.shown is Shown.Failed)
        assertTrue(ask.exchange.isEmpty())
    }
}
