/*
 * A model conversation as the runner keeps and journals it: what it is about, the turns so far,
 * the calls of the last turn with their results, the call in flight and the user's waiting words.
 */
package com.alvitec.core.agents

import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.FeatureSerializer
import com.alvitec.core.relay.ToolResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One conversation. [agent] names it to the relay, [feature] picks the model and [data] is its
 * input; [history] holds the relay's blob of each turn; [calls] are the last turn's tool calls and
 * [results] the ones answered so far; [running] is the id of the call in flight; [said] holds the
 * user's words not yet sent.
 */
@Serializable
data class Conversation(
    val agent: String,
    @Serializable(with = FeatureSerializer::class) val feature: Feature,
    val data: JsonElement,
    val history: List<String>,
    val calls: List<Call>,
    val results: List<ToolResult>,
    val running: String?,
    val said: List<String>,
)

/** The user's waiting messages as one message, lines in the order they came; none stays none. */
fun List<String>.joined(): List<String> = if (size <= 1) this else listOf(joinToString("\n"))
