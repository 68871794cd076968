/*
 * Reads an owned tab's page from an offset and returns the Read result as JSON, checking ownership
 * before the tab is looked up.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.intOrNull
import com.alvitec.core.agents.text
import com.alvitec.core.backend.WireJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ReadTool(private val tools: BrowserAgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolScope): JsonElement {
        val tab = text("tab", args)
        tools.owned(tab, ctx)
        // Without from, reading starts at 0.
        val from = intOrNull("from", args) ?: 0
        return WireJson.encodeToJsonElement(Read.serializer(), tools.tools.read(tab, from))
    }
}
