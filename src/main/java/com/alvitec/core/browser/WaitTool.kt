/*
 * Checks that the caller owns the tab, then has the browser tools (tools.tools) wait a number of
 * seconds for optional expected text. It returns the Waited result as JSON.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.intOrNull
import com.alvitec.core.agents.text
import com.alvitec.core.agents.textOrNull
import com.alvitec.core.backend.WireJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class WaitTool(private val tools: BrowserAgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolScope): JsonElement {
        val tab = text("tab", args)
        tools.owned(tab, ctx)
        val expected = textOrNull("text", args)
        // Seconds defaults to 10 when absent, and a missing text is passed on as null.
        val seconds = intOrNull("seconds", args) ?: 10
        // Without text, the wait ends at once with a look at the page.
        val waiting = tools.tools.wait(tab, seconds, expected ?: "")
        return WireJson.encodeToJsonElement(Waited.serializer(), waiting)
    }
}
