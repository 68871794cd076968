/*
 * Turns a relay HTTP response into RelayEvents and provides coroutine and UI helpers for the pages
 * that use it. readSseBody sends a failing status as one Failed event. Otherwise it reads the body
 * line by line as server-sent events, passes each finished event through parseEvent and stops at
 * the first Done or Failed. The other helpers conflate a channel of items into settle calls, run a
 * block under a MutatorMutex or while a lifecycle is in a state, and apply an organize round
 * behind a vault unlock. The last pairs a tab's editable slots with the vault items whose username
 * appears in the tab.
 */
package com.alvitec.core.relay

import com.alvitec.core.backend.WireJson
import com.alvitec.core.relay.SseRelayKt.CODE
import com.alvitec.core.relay.SseRelayKt.FIELD
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.OrganizeWork
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.VaultLocked
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.LineEnding
import io.ktor.utils.io.readLine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * On normal return exactly one Done or Failed event has been sent. This is either the status
 * failure, the first terminal stream event, or the cut-stream failure at the end.
 */
internal suspend fun ProducerScope<RelayEvent>.readSseBody(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            // Each step is wrapped in runCatching, so an unreadable body, bad JSON or a missing
            // "error" object only loses the detail; error is then null.
            val body = runCatching { response.bodyAsText() }.getOrNull()
            val error = runCatching {
                WireJson.parseToJsonElement(body ?: "")
                    .jsonObject.getValue("error").jsonObject
            }.getOrNull()
            // code and field are kept only when present, not JSON null and matching the CODE and
            // FIELD patterns. Only text fitting those patterns enters the message.
            val code = error?.get("code")?.jsonPrimitive
                ?.takeUnless { it is JsonNull }?.content
                ?.takeIf { it.matches(CODE) }
            val field = error?.get("field")?.jsonPrimitive
                ?.takeUnless { it is JsonNull }?.content
                ?.takeIf { it.matches(FIELD) }
            // A 429 whose error has both parts gives "http 429 <code> at <field>" with retryable
            // true. A 404 with no usable body gives "http 404" with retryable false.
            send(RelayEvent.Failed(
                listOfNotNull("http ${response.status.value}", code, field?.let { "at $it" })
                    .joinToString(" "),
                retryable = response.status.value == 408 ||
                    response.status.value == 429 || response.status.value >= 500,
            ))
            return
        }
        // State of the event being read: the name defaults to "message", and hasData tells an
        // empty data line apart from no data line at all.
        val channel = response.bodyAsChannel()
        var eventName = "message"
        val data = StringBuilder()
        var hasData = false

        suspend fun flush(): Boolean {
            // An event with no data line is dropped. The name still resets, so an "event" line
            // never carries over into the next event.
            val event = if (hasData) parseEvent(eventName, data.toString()) else null
            eventName = "message"; data.setLength(0); hasData = false
            if (event != null) {
                send(event)
                // A terminal event ends the stream.
                if (event is RelayEvent.Done || event is RelayEvent.Failed) return true
            }
            return false
        }

        while (true) {
            // readLine returns null when the body channel ends, which leaves the loop.
            val line = channel.readLine(LineEnding.Default) ?: break
            /* A blank line ends the event. */
            when {
                line.isEmpty() -> if (flush()) return
                /* Lines beginning with ':' are comments. */
                line.startsWith(":") -> Unit
                else -> {
                    // A line without a colon is a field with an empty value. Only one space after
                    // the colon is removed, so "data:  x" yields " x". Fields other than event and
                    // data are ignored.
                    val field = line.substringBefore(':')
                    val value = if (':' in line) line.substringAfter(':').removePrefix(" ") else ""
                    when (field) {
                        "event" -> eventName = value
                        "data" -> {
                            // Data lines join with newlines: "data: a" then "data: b" give the
                            // payload "a\nb".
                            if (hasData) data.append('\n')
                            data.append(value); hasData = true
                        }
                    }
                }
            }
        }
        // Only completion yields Done: without it the stream was cut.
        send(RelayEvent.Failed("stream ended without done", retryable = true))
}

/**
 * Recognised names parse their payload as a JSON object. A missing key, wrong JSON type or bad
 * number throws and becomes a non-retryable Failed event. "failed" reaches the else branch and
 * reads reason and retryable.
 */
private fun parseEvent(type: String, payload: String): RelayEvent? = when (type) {
        "text", "tool_call", "usage", "done", "failed", "search" -> {
            try {
                val o = WireJson.parseToJsonElement(payload).jsonObject
                when (type) {
                    "text" -> RelayEvent.Text(o.getValue("delta").jsonPrimitive.content)
                    "tool_call" -> RelayEvent.ToolCall(
                        id = o.getValue("id").jsonPrimitive.content,
                        name = o.getValue("name").jsonPrimitive.content,
                        arguments = o.getValue("arguments").jsonObject,
                    )
                    "usage" -> RelayEvent.Usage(
                        inputTokens = o.getValue("inputTokens").jsonPrimitive.long,
                        cachedTokens = o.getValue("cachedTokens").jsonPrimitive.long,
                        outputTokens = o.getValue("outputTokens").jsonPrimitive.long,
                        costUsd = o.getValue("costUsd").jsonPrimitive.content.toDouble(),
                    )
                    "done" -> RelayEvent.Done(
                        output = o["output"]?.takeUnless { it is JsonNull },
                        blob = o.getValue("blob").jsonPrimitive.content,
                    )
                    // Either half may be absent.
                    "search" -> RelayEvent.Searched(
                        query = o["query"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                        url = o["url"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                    )
                    else -> RelayEvent.Failed(
                        o.getValue("reason").jsonPrimitive.content,
                        o.getValue("retryable").jsonPrimitive.boolean,
                    )
                }
            } catch (e: Exception) {
                RelayEvent.Failed("malformed $type event", retryable = false)
            }
        }
        else -> null   /* Unknown event names are skipped, never break the stream. */
}

// Applies a round's proposal once the vault is unlocked; the page leaves
// applyingNow on every exit.
internal suspend fun applyOrganizeChanges(
    organize: Organize,
    pageHost: String,
    unionProposal: Proposal,
    snapshot: OrganizeWork,
    round: Round,
) {
    try {
        // Unlock is asked for only when the vault is locked. A refused unlock emits a notice and
        // returns, and the finally block still clears applyingNow.
        if (!organize.vault.unlocked() &&
            !organize.vault.unlock("Apply the changes to Passwords")
        ) {
            organize.notes.emit(Organize.Notice(
                pageHost,
                "Not applied · the fingerprint wasn't confirmed",
                "fingerprint",
                false,
            ))
            return
        }
        // The page's current work wins over the snapshot taken at launch.
        val liveSnapshot = organize.work(pageHost) ?: snapshot
        val applied = try {
            // apply runs on the organize.applyOn context and returns the applied text and the
            // unchecked entries.
            withContext(organize.applyOn) {
                organize.apply(unionProposal, liveSnapshot, round)
            }
        } catch (e: VaultLocked) {
            // The vault locked again before the changes could be applied.
            organize.notes.emit(Organize.Notice(
                pageHost,
                "Passwords locked again · try once more",
                "lock",
                false,
            ))
            return
        }
        // Unchecked items join the ignored set.
        if (applied.unchecked.isNotEmpty()) {
            val settings = organize.settings
            // The stored value is the current ignored set joined with the unchecked keys, so a key
            // already ignored appears once.
            settings.put(
                "organize_ignored",
                WireJson.encodeToString(
                    Organize.IGNORED_SET,
                    organize.ignored() + applied.unchecked.keys,
                ),
            )
        }
        // They also leave the proposal and the choices, and the round counts as done.
        val items2 = organize.vault.items()
        // Items are read after apply, so without() resolves the unchecked keys against the vault
        // as it now is.
        val itemsById = items2.associateBy { it.id }
        organize.next(
            pageHost,
            liveSnapshot.copy(
                proposal = unionProposal.without(applied.unchecked.keys, itemsById),
                choices = liveSnapshot.choices.copy(
                    off = liveSnapshot.choices.off - applied.unchecked.values.toSet(),
                    on = liveSnapshot.choices.on - applied.unchecked.values.toSet(),
                ),
                done = liveSnapshot.done + round,
            ),
            round, applied.text,
        )
    } finally {
        // Runs on every exit, including both early returns and any exception, so the page is never
        // left marked as applying.
        organize.applyingNow.update { it - pageHost }
    }
}
