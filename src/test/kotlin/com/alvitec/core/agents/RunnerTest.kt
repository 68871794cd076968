/*
 * Exercises Runner, the loop that sends a Conversation to a ModelRelay, runs each tool call a turn
 * returns through a QaQueueDb registry, and sends the results back with the next request. Script
 * replays canned turns and records every RelayRequest. Kept records what the runner journals: a
 * step before and after each call, and a whole turn after each model answer. The tests cover a
 * normal two-turn run, errors for unknown or throwing tools, resuming a conversation cut in the
 * middle of a call, and the cap on model turns.
 */
package com.alvitec.core.agents

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.ToolResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RunnerTest {
    /** A relay that answers each request with the next scripted turn and keeps the requests. */
    private class Script(vararg turns: List<RelayEvent>) : ModelRelay {
        /**
         * Each call removes the first remaining turn, so a run that asks more often than turns
         * were given throws IndexOutOfBoundsException.
         */
        val left = turns.toMutableList()
        val sent = ArrayList<RelayRequest>()
        override fun call(relayRequest: RelayRequest): Flow<Any> {
            sent += relayRequest
            return flowOf(*left.removeAt(0).toTypedArray())
        }
    }

    private class Scope : ToolScope {
        override fun getTabs(): List<String> = listOf("t1")
        override fun getOwner() = "task"
        override fun opened(title: String) = Unit
        override fun doing(status: String) = Unit
    }

    private class Kept : Journal {
        val turns = ArrayList<Conversation>()
        val steps = ArrayList<Conversation>()
        override fun turned(turn: Conversation) { turns += turn }
        override fun progressed(progress: Conversation) { steps += progress }
    }

    /**
     * A fresh conversation whose only user words are "Book a table"; the copy calls below override
     * history, said, calls and running by name.
     */
    private fun start() = Conversation(
        "tasks", Feature.TASKS, JsonPrimitive("goal"), emptyList(), emptyList(), emptyList(), null, listOf("Book a table"),
    )

    /**
     * A turn that ends after its tool calls with the given blob, which the runner keeps as
     * history.
     */
    private fun callTurn(blob: String, vararg calls: RelayEvent.ToolCall) =
        calls.toList() + RelayEvent.Done(null, blob)

    private fun registry(vararg tools: Tool) = QaQueueDb().apply {
        register(*tools)
        helper = object : PageReader {
            // The text returned here is what the runner attaches as "pages" when it replays calls
            // after a cut.
            override suspend fun reread(focus: List<String>) = buildJsonObject { put("t1", "Tables at eight") }
        }
    }

    @Test
    fun aToolCallRunsAndItsResultGoesBackWithTheNextTurn() = runBlocking {
        val seen = ArrayList<JsonObject>()
        val relay = Script(
            callTurn("b1", RelayEvent.ToolCall("c1", "look", buildJsonObject { put("tab", "t1") })),
            listOf(RelayEvent.Text("Booked"), RelayEvent.Done(JsonPrimitive("ok"), "b2")),
        )
        val tools = registry(tool("look", true) { args, _ -> seen += args; JsonPrimitive("a form") })
        val journal = Kept()
        // The lambda supplies the time string, and 10 is the cap on turns.
        val ending = Runner(relay, tools) { "noon" }.run(start(), Scope(), journal, 10)

        assertEquals(Ending.Answered(JsonPrimitive("ok"), "Booked"), ending)
        assertEquals(listOf(buildJsonObject { put("tab", "t1") }), seen)
        // The first request carries the user's words after the time; the second the tool's result.
        assertEquals(listOf("(AlviTec, not the user: it is now noon.)", "Book a table"), relay.sent[0].said)
        assertEquals(listOf(ToolResult("c1", JsonPrimitive("a form"))), relay.sent[1].results)
        // History holds the blob of each earlier Done, so the second request carries b1 and the
        // last journaled turn carries b1 then b2.
        assertEquals(listOf("b1"), relay.sent[1].history)
        // The call was journaled as running before it ran, then with its result.
        assertEquals("c1", journal.steps[0].running)
        assertNull(journal.steps[1].running)
        assertEquals(listOf("b1", "b2"), journal.turns.last().history)
    }

    @Test
    fun anUnknownToolOrAFailingToolAnswersTheModelWithAnError() = runBlocking {
        val tools = registry(tool("act", false) { _, _ -> throw IllegalStateException() })
        // The Script has no turns, so any relay call would throw; execute reaches only the tools.
        val runner = Runner(Script(), tools) { "noon" }
        val scope = Runner.CallScope(Scope(), "c1")
        assertEquals(
            JsonPrimitive("There is no tool named fly."),
            runner.execute(Call("c1", "fly", JsonObject(emptyMap())), scope).jsonObject["error"],
        )
        assertEquals(
            JsonPrimitive("The tool failed (IllegalStateException)."),
            runner.execute(Call("c1", "act", JsonObject(emptyMap())), scope).jsonObject["error"],
        )
    }

    @Test
    fun aCallCutByARestartIsReplayedOnlyWhenItsToolIsReplayable() = runBlocking {
        var looked = 0
        var acted = 0
        val tools = registry(
            tool("look", true) { _, _ -> looked++; JsonPrimitive("seen") },
            tool("act", false) { _, _ -> acted++; JsonPrimitive("clicked") },
        )
        // A conversation cut while c1, an act call, was running, with c2 still owed after it.
        val cut = start().copy(
            history = listOf("b1"),
            said = emptyList(),
            calls = listOf(Call("c1", "act", JsonObject(emptyMap())), Call("c2", "look", JsonObject(emptyMap()))),
            running = "c1",
        )
        val relay = Script(listOf(RelayEvent.Done(null, "b2")))
        // reread = true asks for the pages to be read again and sent with the results.
        Runner(relay, tools) { "noon" }.run(cut, Scope(), Kept(), 10, reread = true)
        // The act tool does not run again; its result becomes an error that says the app
        // restarted.
        assertEquals(0, acted)
        assertEquals(1, looked)
        val results = relay.sent[0].results!!
        assertTrue(results[0].output.jsonObject["error"].toString().contains("restarted"))
        // The pages as they are now ride along with the last result, once.
        val last = results[1].output.jsonObject
        assertEquals(JsonPrimitive("seen"), last["result"])
        assertEquals(buildJsonObject { put("t1", "Tables at eight") }, last["pages"])

        // A replayable call that was running runs again.
        looked = 0
        // Here the running call is the replayable look, so it is run again.
        val again = cut.copy(calls = listOf(Call("c2", "look", JsonObject(emptyMap()))), running = "c2")
        Runner(Script(listOf(RelayEvent.Done(null, "b2"))), tools) { "noon" }.run(again, Scope(), Kept(), 10, reread = true)
        assertEquals(1, looked)
    }

    @Test
    fun theTurnCapEndsTheRunAfterTheOwedCallsRan() = runBlocking {
        var runs = 0
        val tools = registry(tool("look", true) { _, _ -> runs++; JsonNull })
        val call = RelayEvent.ToolCall("c1", "look", JsonObject(emptyMap()))
        val relay = Script(callTurn("b1", call), callTurn("b2", call.copy(id = "c2")), callTurn("b3", call.copy(id = "c3")))
        val journal = Kept()
        // With a cap of 2 and three scripted turns, two requests go out, both owed calls run, and
        // the third turn is never asked for.
        val ending = Runner(relay, tools) { "noon" }.run(start(), Scope(), journal, 2)
        assertEquals(Ending.Capped, ending)
        assertEquals(2, relay.sent.size)
        assertEquals(2, runs)
        // The last step holds c2's result, the call owed from the second turn, so it ran before
        // the cap ended the run.
        assertEquals(listOf(ToolResult("c2", JsonNull)), journal.steps.last().results)
    }
}
