package com.alvitec.core.agents

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A tool call made by the model: its id, the name of the tool and the arguments passed to it.
 */
@Serializable
data class Call(val id: String, val name: String, val arguments: JsonObject)
