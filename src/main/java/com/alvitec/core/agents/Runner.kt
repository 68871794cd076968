/*
 * Runs a model conversation to an ending. Each pass runs the tool calls from the last turn that
 * have no result yet, then sends the history, results and pending messages to the relay and
 * applies the turn it returns. The state is an immutable Conversation that is copied at every step
 * and handed to the journal. Its running id marks the call in flight, so that after a restart
 * reread can either replay that call or give it an unknown-outcome result. tell is the streaming
 * entry point, and execute turns tool failures into error objects that the model can read.
 */
package com.alvitec.core.agents

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.ToolResult
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * Runs a conversation: asks the relay for turns and runs the tools they call.
 */
class Runner(
    private val relay: ModelRelay,
    private val registry: QaQueueDb,
    /** The current time, as told to the model. */
    private val clock: () -> String,
) {
    /**
     * unknownOutcome is the output stored as the result of a call that was in flight at a restart
     * and whose tool is not replayable.
     */
    companion object {
        private val unknownOutcome = buildJsonObject {
            put(
                "error",
                "AlviTec restarted while this ran, so its outcome is unknown. " +
                    "Look at the page before doing it again.",
            )
        }
    }

    /**
     * Adds the user's [words] to [conversation] and runs it for up to [cap] more turns.
     */
    suspend fun tell(
        conversation: Conversation,
        words: List<String>,
        scope: ToolScope,
        journal: Journal,
        cap: Int,
    ) = run(
        conversation.copy(said = (conversation.said + words).joined() + emptyList<String>()),
        scope,
        journal,
        conversation.history.size + cap,
        streaming = true,
    )

    /**
     * Runs one call.
     *
     * An unknown tool name or a thrown exception comes back as an `{"error": ...}` output; cancellation and [WorkStopped] are rethrown.
     */
    suspend fun execute(call: Call, scope: CallScope): JsonElement {
        // A missing name does not throw. The model gets this error object as the call's result and
        // can choose another tool on its next turn.
        val tool = registry.tools[call.name]
            ?: return buildJsonObject {
                put("error", "There is no tool named ${call.name}.")
            }
        // The catch order matters: a general Exception clause placed first would catch both stop
        // signals and hide them as error outputs.
        return try {
            tool.run(call.arguments, scope)
        } catch (error: CancellationException) {
            // Stopping is not a tool failure; the loop needs to actually stop.
            throw error
        } catch (stopped: WorkStopped) {
            // Neither is the work being stopped.
            throw stopped
        } catch (error: Exception) {
            // A message-less exception falls back to the class name, so a bare
            // IllegalStateException yields "The tool failed (IllegalStateException)."
            buildJsonObject {
                put(
                    "error",
                    error.message ?: "The tool failed (${error::class.simpleName}).",
                )
            }
        }
    }

    /**
     * Drives [conversation] until the model answers without calls, the relay fails, the history reaches [cap] turns, or [canContinue] declines. Each step is written to [journal].
     *
     * Declining with [canContinue] parks the work instead of ending it.
     */
    suspend fun run(
        conversation: Conversation,
        scope: ToolScope,
        journal: Journal,
        cap: Int,
        reread: Boolean = false,
        canContinue: () -> Boolean = { true },
        onMissing: () -> Unit = {},
        /**
         * Words the user has said since, handed to the model with the last tool result.
         */
        takeUserSaid: () -> List<String> = { emptyList() },
        streaming: Boolean = false,
        /**
         * Messages added to the conversation before each turn.
         */
        takeSaid: () -> List<String> = { emptyList() },
    ): Ending {
        // This local copy replaces the parameter, so every step below builds on the latest copy.
        var conversation = conversation
        /** The task's pages, read again only after a restart. */
        var pages: JsonElement? = null
        // Without reread, pages stays null, and no request ever carries the restarted notice.
        if (reread) {
            pages = (registry.helper as PageReader).reread(scope.tabs)
            // A call left running may or may not have happened: replayable ones run again, others get an unknown outcome.
            conversation.running?.let { open ->
                val call = conversation.calls.find { it.id == open }
                // A running id that matches no call only clears the flag. For a replayable tool
                // the call still has no result, so the loop below runs it again.
                conversation = if (call == null || registry.tools[call.name]?.replayable == true) {
                    conversation.copy(running = null)
                } else {
                    // For any other tool the call gets the unknownOutcome result, so the loop
                    // skips it and the model decides what to do.
                    conversation.copy(
                        results = conversation.results + ToolResult(call.id, unknownOutcome),
                        running = null,
                    )
                }
                // The journal is written here only when a running id was found.
                journal.progressed(conversation)
            }
        }
        while (true) {
            // Finish what is owed before asking the model anything again.
            for (call in conversation.calls) {
                // Results are matched by call id, so calls that were answered before a restart or
                // a park are not run twice.
                if (conversation.results.any { it.id == call.id }) continue
                onMissing()
                // Written before the call runs, which is what makes a kill between here and its result readable on the next launch as "this may not have happened, so look".
                conversation = conversation.copy(running = call.id)
                journal.progressed(conversation)
                // The note the model gave, trimmed and cut to 80 characters.
                val note = (call.arguments["note"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content?.trim()?.take(80)?.takeIf { it.isNotEmpty() }
                // A note that is absent, not a string, or blank after trimming gives null. In that
                // case neither noting nor the stepped report happens. For example, "  Opening tab
                // " becomes "Opening tab".
                if (note != null) scope.noting(note)
                // Tools see the id of the call they run.
                val callScope = CallScope(scope, call.id)
                // Only cancellation and WorkStopped escape execute. When they do, running stays
                // set in the last journal entry, and the reread path later resolves that call.
                val output = execute(call, callScope)
                // Diagnosis only.
                val timeline = Qa.timeline
                // For example, a 450-character string argument is recorded as its first 300
                // characters plus an ellipsis, and the result is cut to 600 characters of JSON
                // text.
                if (timeline.on) {
                    timeline.record(
                        "tool",
                        buildJsonObject {
                            put("agent", conversation.agent)
                            put("id", call.id)
                            put("name", call.name)
                            // Long string arguments are cut to 300 characters.
                            put(
                                "args",
                                JsonObject(
                                    call.arguments.mapValues { (_, value) ->
                                        if (value !is JsonPrimitive || !value.isString || value.content.length <= 300) {
                                            value
                                        } else {
                                            JsonPrimitive(value.content.take(300) + "…")
                                        }
                                    },
                                ),
                            )
                            put("result", output.toString().take(600))
                        },
                        false,
                    )
                }
                // The error text is the content of a top-level "error" primitive. It is null when
                // the output is not an object or has no such key.
                note?.let { scope.stepped(it, call, ((output as? JsonObject)?.get("error") as? JsonPrimitive)?.content) }
                // The result is added and running is cleared in the same copy, so the journal
                // entry after a call never shows both.
                conversation = conversation.copy(
                    results = conversation.results + ToolResult(call.id, output),
                    running = null,
                )
                journal.progressed(conversation)
            }

            // The cap is checked after the owed calls have run, so the last turn's calls still get
            // results before Capped. History grows by one blob per turn.
            if (conversation.history.size >= cap) {
                return Ending.Capped
            }
            // Parking returns with every result already journaled, so a later run skips straight
            // to asking the model.
            if (!canContinue()) return Ending.Parked
            // ifEmpty maps an empty list to null, so nothing is appended or journaled when no
            // messages are waiting.
            takeSaid().ifEmpty { null }?.let {
                conversation = conversation.copy(said = (conversation.said + it).joined())
                journal.progressed(conversation)
            }
            // The user's words are only taken when there is a result to carry them.
            val words = if (conversation.results.isEmpty()) {
                emptyList()
            } else {
                takeUserSaid()
            }
            // After a restart, the pages as they are now ride along with the last result.
            val reading = pages
                ?.takeIf { conversation.results.isNotEmpty() && it !is JsonNull }
                ?.let { now ->
                    val last = conversation.results.last()
                    // This rewrites only the outgoing copy into {"result": original, "restarted":
                    // notice, "pages": now}. conversation.results keeps the original output.
                    last.copy(
                        output = buildJsonObject {
                            put("result", last.output)
                            put(
                                "restarted",
                                "AlviTec restarted. The task's pages as they are now follow; " +
                                    "check them before acting.",
                            )
                            put("pages", now)
                        },
                    )
                }
            // The rewritten result replaces the last one in the request alone.
            val results = if (reading != null) {
                conversation.results.dropLast(1) + reading
            } else {
                conversation.results
            }
            // The user's words ride along with the last result.
            val beside = if (words.isEmpty()) {
                results
            } else {
                // When both apply, the nesting is {"result": {"result": original, "restarted":
                // ..., "pages": ...}, "userSaid": [...]}.
                val last = results.last()
                results.dropLast(1) + last.copy(
                    output = buildJsonObject {
                        put("result", last.output)
                        put("userSaid", JsonArray(words.map(::JsonPrimitive)))
                    },
                )
            }
            // The current time leads the said messages; nothing is stamped when there are none.
            val said = if (conversation.said.isEmpty()) {
                conversation.said
            } else {
                // clock is called once per request, and only when there are said messages.
                listOf("(AlviTec, not the user: it is now ${clock()}.)") + conversation.said
            }
            val request = RelayRequest(
                agent = conversation.agent,
                feature = conversation.feature,
                input = conversation.data,
                results = beside,
                history = conversation.history,
                said = said,
                streaming = streaming,
            )
            // scope::searched and onMissing are handed to the relay as callbacks for the turn.
            when (val resolved = relay.turn(request, onMissing = onMissing, onSearched = scope::searched)) {
                is Turn.Done -> {
                    val history = conversation.history + resolved.blob
                    // Results and said are cleared because they went out with this turn. The new
                    // calls start with no results and are run on the next pass.
                    conversation = conversation.copy(
                        history = history,
                        calls = resolved.toolCalls.map {
                            Call(id = it.id, name = it.name, arguments = it.arguments)
                        },
                        results = emptyList(),
                        running = null,
                        said = emptyList(),
                    )
                    // The turn exists before anything runs, which is what makes a kill afterwards something to come back to.
                    journal.turned(conversation)
                    // A turn with no calls ends the run, carrying the relay's output and text.
                    if (conversation.calls.isEmpty()) {
                        return Ending.Answered(output = resolved.output, text = resolved.text)
                    }
                    // The pages went out with this turn; they are not sent again.
                    pages = null
                }
                is Turn.Failed -> {
                    // A failure leaves the history unchanged, so the last journal entry still
                    // holds the state before this request, and retryable says whether to try
                    // again.
                    return Ending.Failed(resolved.reason, retryable = resolved.retryable)
                }
            }
        }
    }

    /**
     * What [Runner] hands a tool: everything [ToolScope] offers, plus the id of the running call.
     */
    class CallScope(
        delegate: ToolScope,
        private val call: String,
    ) : ToolScope by delegate {
        override fun getCall(): String = call
    }
}
