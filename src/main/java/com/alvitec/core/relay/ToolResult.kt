package com.alvitec.core.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One tool result. */
@Serializable
data class ToolResult(val id: String, val output: JsonElement)
