/*
 * The model's look-up over what the phone knows: the search index (open pages and history, written
 * pages), the memories and the stored pages. tools gives the look_up and item_detail tools that
 * written pages and agent tasks call; KINDS maps each kind the model may name to the index sources
 * it covers (memories are searched apart, so they cover none).
 */
package com.alvitec.core.lookup

import com.alvitec.app.SheetWiringLambda
import com.alvitec.core.agents.Tool
import com.alvitec.core.agents.tool
import com.alvitec.core.custom.CustomPages
import com.alvitec.core.memory.Memory
import com.alvitec.core.pages.Pages
import com.alvitec.core.request.Index
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What look_up and item_detail read. */
class Lookup(
    val index: Index,
    val memory: Memory,
    val pages: Pages,
    val customPages: CustomPages,
    /** A time as the model is told it. */
    private val stamp: (Long) -> String,
) {
    /** One row of a look_up answer; a time of 0 is left out. */
    fun item(id: String, kind: String, title: String, snippet: String?, at: Long): JsonObject = buildJsonObject {
        put("id", id)
        put("kind", kind)
        put("title", title)
        if (!snippet.isNullOrBlank()) put("snippet", snippet)
        if (at > 0) put("when", formatTime(at))
    }

    fun formatTime(at: Long): String = stamp(at)

    /** The look_up and item_detail tools; both only read, so a restarted turn may run them again. */
    internal fun tools(): Collection<Tool> {
        val lambda = SheetWiringLambda(this)
        return listOf(
            tool("look_up", true) { input, scope -> lambda.lookUp(input, scope) },
            tool("item_detail", true) { input, _ -> lambda.itemDetail(input) },
        )
    }

    companion object {
        /** The kinds the model may ask for, and the index sources each one covers. */
        val KINDS: Map<String, Set<String>> = linkedMapOf(
            "pages" to setOf("page", "history"),
            "custom_pages" to setOf("custom"),
            "memories" to emptySet(),
        )
    }
}
