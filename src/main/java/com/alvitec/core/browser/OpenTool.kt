/*
 * Handles the open tool call. It normalises the url argument and rejects anything but http or
 * https. It checks an optional tab against the caller's ownership, then opens the address through
 * tools.tools. Finally it records the opened tab in the scope and encodes the result.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.text
import com.alvitec.core.agents.textOrNull
import com.alvitec.core.backend.WireJson
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class OpenTool(private val tools: BrowserAgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolScope): JsonElement {
        val address = addressOf(text("url", args).trim())
        // A null from addressOf is rejected with the same message as a non-web scheme.
        if (address == null || !(address.startsWith("https://", ignoreCase = true) || address.startsWith("http://", ignoreCase = true))) {
            throw URLDecodeException("Open only http or https addresses.")
        }
        val tab = textOrNull("tab", args)
        tab?.let { tools.owned(it, ctx) }
        val opened = tools.tools.open(address, tab)
        ctx.opened(opened.tab)
        tools.browser.site(address)?.let { site -> ctx.doing("Working on $site") }
        return WireJson.encodeToJsonElement(Opened.serializer(), opened)
    }
}
