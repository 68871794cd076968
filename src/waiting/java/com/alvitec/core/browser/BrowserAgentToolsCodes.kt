/*
 * Implements PageReader on top of the shared BrowserAgentTools. enter forwards a code entry to
 * tools.method, and reread builds one JSON object per ref. Both paths turn a BrowserToolException
 * into returned data instead of letting it escape.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.PageReader
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class BrowserAgentToolsCodes(private val tools: BrowserAgentTools) : PageReader {
    /**
     * On success this returns what tools.method.enter returns; on failure it returns the exception
     * message, which can itself be null.
     */
    suspend fun enter(tab: String?, label: String?, code: String?, submit: String?): String? =
        try {
            tools.method.enter(tab, label, code, submit)
        } catch (error: BrowserToolException) {
            error.message
        }

    override suspend fun reread(refs: List<String>): JsonArray {
        val out = refs.map { ref ->
            try {
                // find runs before use, so an unknown ref throws here and is caught. The output
                // keeps input order, and an empty refs list gives an empty array.
                val tabId = tools.method.find(ref)
                buildJsonObject { put("look", tools.method.use(tabId) { look() }) }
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
