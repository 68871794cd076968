/*
 * Models the final result of a relay turn as a closed two-case type, so callers handle completion
 * and failure in an exhaustive when.
 */
package com.alvitec.core.relay

import kotlinx.serialization.json.JsonElement

/**
 * Outcome of one relay turn: [Done] carries the parsed output, the blob,
 * the streamed text, the tool calls in arrival order and the usage;
 * [Failed] carries the reason and whether a retry may help.
 */
sealed interface Turn {
    /**
     * Output is null when the relay's Done event had none, and usage stays null if no Usage event
     * arrived before it.
     */
    data class Done(
        val output: JsonElement?,
        val blob: String,
        val text: String,
        val toolCalls: List<RelayEvent.ToolCall>,
        val usage: RelayEvent.Usage?,
    ) : Turn

    data class Failed(val reason: String, val retryable: Boolean) : Turn
}
