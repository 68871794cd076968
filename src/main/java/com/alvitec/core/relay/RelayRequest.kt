/*
 * The body of one relay call. The agent names the prompt the backend runs, the feature tags the
 * call for usage, and the input is the feature's own data; a conversation adds its history, the
 * tool results and the messages said since. Fields left at their defaults stay off the wire, and
 * the QA mark travels as headers, not in the body.
 */
package com.alvitec.core.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/** One request to the model relay, sent as JSON to /api/relay. */
@Serializable
data class RelayRequest(
    val agent: String,
    @Serializable(with = FeatureSerializer::class) val feature: Feature,
    val input: JsonElement,
    /** Results of the tool calls of the last turn. */
    val results: List<ToolResult>? = null,
    /** The blobs of the earlier turns, oldest first. */
    val history: List<String>? = null,
    /** Messages added to the conversation since the last turn. */
    val said: List<String>? = null,
    /** True when the user asked for this call, false for work the app starts itself. */
    val userStarted: Boolean = false,
    /** True when the input is grounded in the password vault. */
    val fromPasswords: Boolean = false,
    val streaming: Boolean = false,
    val earn: Boolean = false,
    val onDevice: Boolean = false,
    @Transient val qa: QaMark? = null,
)
