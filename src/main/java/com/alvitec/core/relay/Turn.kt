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
        val text = StringBuilder()
        val toolCalls = ArrayList<RelayEvent.ToolCall>()
        var usage: RelayEvent.Usage? = null
        var end: Turn? = null
        call(request).collect { value ->
            // Once Done or Failed has set the ending, later events change nothing.
            if (end == null) {
                when (val event = value as RelayEvent) {
                    is RelayEvent.Text -> text.append(event.delta)
                    is RelayEvent.ToolCall -> toolCalls.add(event)
                    is RelayEvent.Usage -> usage = event
                    is RelayEvent.Searched -> onSearched(event)
                    is RelayEvent.Done -> end = Turn.Done(event.output, event.blob, text.toString(), toolCalls.toList(), usage)
                    is RelayEvent.Failed -> end = Turn.Failed(event.reason, event.retryable)
                }
            }
        }
        val turn = end ?: Turn.Failed("stream ended without done", retryable = true).also { onMissing() }
        if (turn is Turn.Failed && turn.retryable && attempt < retries) {
            attempt++
            continue
        }
        return turn
    }
}
