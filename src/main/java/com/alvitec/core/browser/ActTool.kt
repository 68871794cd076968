/*
 * Turns the act tool's JSON steps into a list of Step values and runs them in one call on a tab
 * the caller owns. Every step is parsed before anything runs, so one malformed step rejects the
 * whole batch and no action is taken. The reply is the Acted result encoded as JSON.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.boolOrNull
import com.alvitec.core.agents.text
import com.alvitec.core.agents.textOrNull
import com.alvitec.core.backend.WireJson
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ActTool(private val tools: BrowserAgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolScope): JsonElement {
        val browser = tools.browser
        val tab = text("tab", args)
        tools.owned(tab, ctx)
        val rows = args["steps"] as? JsonArray ?: throw URLDecodeException("Send steps as a list.")
        // Each do value maps to exactly one Step. When down is absent, scroll goes down; dialog
        // requires accept and takes optional text. An empty list is rejected with the same message
        // as a missing one.
        val plan = rows.map { raw ->
            val o = raw as? JsonObject ?: throw URLDecodeException("Each step is an object with do.")
            when (val d = text("do", o)) {
                "tap" -> Step.Tap(text("ref", o))
                "type" -> Step.Type(text("ref", o), text("text", o))
                "press" -> Step.Press(text("key", o))
                "select" -> Step.Select(text("ref", o), text("option", o))
                "scroll" -> Step.ScrollPage(boolOrNull("down", o) ?: true)
                "back" -> Step.Back
                "dialog" -> Step.Answer(
                    boolOrNull("accept", o)
                        ?: throw URLDecodeException("A dialog step needs accept."),
                    textOrNull("text", o),
                )
                else -> throw URLDecodeException(
                    "Unknown step $d; use tap, type, press, select, scroll, dialog or back.",
                )
            }
        }.also { if (it.isEmpty()) throw URLDecodeException("Send steps as a list.") }
        // The status line is set only when tools.browser knows the tab and its current url yields a
        // site name.
        browser.tab(tab)?.let { t -> browser.site(t.state.value.url)?.let { name -> ctx.doing("Working on $name") } }
        return WireJson.encodeToJsonElement(Acted.serializer(), tools.tools.act(tab, plan))
    }
}
