/*
 * Implements PageReader on top of the shared BrowserAgentTools. enter forwards a code entry to
 * tools.tools, and reread builds one JSON object per ref. Both paths turn a BrowserToolException
 * into returned data instead of letting it escape.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.PageReader
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class BrowserAgentToolsCodes(private val tools: BrowserAgentTools) : PageReader {
    /**
     * On success this returns what tools.tools.enter returns; on failure it returns the exception
     * message, which can itself be null.
     */
    suspend fun enter(tab: String, ref: String, label: String, text: String): String? =
        try {
            tools.tools.enter(tab, ref, label, text)
        } catch (error: BrowserToolException) {
            error.message
        }

    override suspend fun reread(refs: List<String>): JsonArray {
        val out = refs.map { ref ->
            try {
                // look finds the tab first, so an unknown one throws here and is caught. The output
                // keeps input order, and an empty refs list gives an empty array.
                buildJsonObject { put("look", tools.tools.look(ref)) }
            } catch (error: BrowserToolException) {
                // A failing tab is reported in place instead of aborting the whole reread.
                buildJsonObject {
                    put("tab", ref)
                    put("error", error.message)
                }
            }
        }
        return JsonArray(out)
    }
}
