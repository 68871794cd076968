/*
 * Models the final result of a relay turn as a closed two-case type, so callers handle completion
 * and failure in an exhaustive when.
 */
package com.alvitec.core.relay

import kotlin.jvm.internal.Ref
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

/**
 * Sends [request] through the relay and folds its events into one [Turn]: text deltas are joined,
 * tool calls kept in arrival order, the last usage kept, and searches handed to [onSearched] as
 * they come. A retryable failure is sent again up to [retries] times. A stream that closes without
 * Done or Failed calls [onMissing] and gives a retryable failure.
 */
suspend fun ModelRelay.turn(
    request: RelayRequest,
    retries: Int = 0,
    onMissing: () -> Unit = {},
    onSearched: (RelayEvent.Searched) -> Unit = {},
): Turn {
    var attempt = 0
    while (true) {
        // TurnCollector's kind 0 joins the text, keeps the tool calls and the last usage, and
        // hands searches on, until Done or Failed sets the ending.
        val end = Ref.ObjectRef<Any?>()
        call(request).collect(TurnCollector(0).also {
            it.end = end
            it.searched = onSearched
            it.text = StringBuilder()
            it.toolCalls = ArrayList<RelayEvent.ToolCall>()
            it.usage = Ref.ObjectRef<Any?>()
        })
        val turn = end.element as Turn? ?: Turn.Failed("stream ended without done", retryable = true).also { onMissing() }
        if (turn is Turn.Failed && turn.retryable && attempt < retries) {
            attempt++
            continue
        }
        return turn
    }
}
