/*
 * Defines the closed set of events a relay turn emits, so a when over RelayEvent must handle text
 * deltas, tool calls, searches, completion, usage and failures.
 */
package com.alvitec.core.relay

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Events the relay emits during a turn. */
sealed interface RelayEvent {
    data class Text(val delta: String) : RelayEvent

    /** [arguments] is a non-null JSON object. */
    data class ToolCall(val id: String, val name: String, val arguments: JsonObject) : RelayEvent

    data class Searched(val query: String?, val url: String?) : RelayEvent

    data class Done(val output: JsonElement?, val blob: String) : RelayEvent

    /**
     * Token counts and the cost in US dollars reported for the turn.
     */
    data class Usage(val inputTokens: Long, val cachedTokens: Long, val outputTokens: Long, val costUsd: Double) : RelayEvent

    data class Failed(val reason: String, val retryable: Boolean) : RelayEvent
}
