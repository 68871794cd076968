/*
 * Backs the look_up and item_detail tools, plus the open-set helper, over one Lookup. lookUp
 * builds one section of rows per source: index hits for the page-like kinds and prefix-matched
 * memories. It then interleaves those sections and caps the result at ten. Each row id has the
 * form "source:ref", and itemDetail splits that id back apart to rebuild the row's data and full
 * text, returned in 6000-character slices. openIds only tags tab and written-page ids with their
 * own prefixes into one set.
 */
package com.alvitec.app

import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.intOrNull
import com.alvitec.core.agents.text
import com.alvitec.core.agents.textOrNull
import com.alvitec.core.agents.texts
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.record
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.fromLine
import com.alvitec.core.custom.plainText
import com.alvitec.core.lookup.Lookup
import com.alvitec.core.pages.PageState
import com.alvitec.core.request.Index
import com.alvitec.core.request.terms
import com.alvitec.core.shell.WrittenPage
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The sheets' wiring against app state: the open set, and the look_up and item_detail tools over [Lookup].
 */
class SheetWiringLambda(private val lookup: Lookup) {

    /** The open set: tabs the user opened, and written pages still open. */
    suspend fun openIds(tabs: List<Tab>, written: List<WrittenPage>): Set<String> =
        (tabs.filter { it.opener == Opener.User }.map { "tab-" + it.id } +
            written.filter { it.open }.map { "written-" + it.id }).toSet()

    /** look_up: searches the given kinds (all kinds when none are given) and interleaves the sections' rows. */
    suspend fun lookUp(input: JsonObject, scope: ToolScope): JsonObject {
        // A missing query becomes empty, which makes the indexed kinds list newest rows and makes
        // memories return the latest ten instead of ranking them.
        var query = textOrNull("query", input)?.trim() ?: ""
        val kinds = texts("kinds", input).ifEmpty { Lookup.KINDS.keys.toList() }
        // Unknown kind is a hard error: a typo must never silently drop a kind.
        kinds.firstOrNull { it !in Lookup.KINDS }?.let { throw URLDecodeException("$it isn't a kind; kinds are ${Lookup.KINDS.keys.joinToString()}.") }
        val kind = kinds.toSet()
        // Each requested kind expands through Lookup.KINDS into index kinds; kinds whose mapping
        // is empty add no index search at all.
        val idxKinds = kind.flatMap { Lookup.KINDS.getValue(it) }.toSet()
        val olderDays = intOrNull("older_than_days", input)?.coerceAtLeast(0)
        val newerDays = intOrNull("newer_than_days", input)?.coerceAtLeast(0)
        // The window is an epoch-millisecond range; a missing side stays open at 0 or at now, and
        // negative day counts were already clamped to 0.
        val window = if (olderDays == null && newerDays == null) null else {
            val now = System.currentTimeMillis()
            // The extra day widens the lower bound: newer_than_days=2 starts 3 × 86_400_000 ms
            // before now.
            val newer = if (newerDays == null) 0L else now - (newerDays + 1) * 86_400_000L
            val older = if (olderDays == null) now else now - olderDays * 86_400_000L
            newer..older
        }
        val sections = buildList {
            // Indexed kinds: newest rows without a query, else a search; rows are deduplicated by url (or source:ref).
            if (idxKinds.isNotEmpty()) {
                val hits = if (query.isEmpty()) {
                    // Both queries ask for 20 rows, leaving room for deduplication and
                    // interleaving before the final cap of ten.
                    lookup.index.newest(idxKinds, 20, window)
                } else {
                    lookup.index.search(query, 20, System.currentTimeMillis(), idxKinds, window)
                }
                val seen = HashSet<String>()
                // seen.add returns false for a repeated key, so only the first hit per url
                // survives; hits without a url are keyed by source:ref.
                val unique = hits.filter { seen.add(it.url ?: "${it.source}:${it.ref}") }
                // Only source "custom" maps to custom_pages, and every other source reports as
                // pages.
                add(unique.map { h -> lookup.item(id = "${h.source}:${h.ref}", kind = if (h.source == "custom") "custom_pages" else "pages", title = h.title, snippet = h.meta, at = h.at) })
            }
            // Memories are given at = 0 here and are left out entirely whenever a time window is
            // set.
            if ("memories" in kind && window == null) {
                // Reversed so the list's last entries come first, both for the unranked top ten
                // and as the tie order under the stable sort below.
                val list = lookup.memory.memories.value.reversed()
                // Memories are ranked by how many query terms prefix one of their terms.
                val pick = query.textsOf().let { q ->
                    if (q.isEmpty()) list.take(10) else list.map { m -> val l = m.text.textsOf(); m to if (l.isEmpty()) 0 else q.count { t -> l.any { it.startsWith(t) } } }.filter { it.second > 0 }.sortedByDescending { it.second }.take(10).map { it.first }
                }
                add(pick.map { item -> lookup.item(id = "memory:${item.id}", kind = "memories", title = item.text.take(160), snippet = item.source, at = 0L) })
            }
        }
        // Round-robin across sections: the first row of each, then the second of each, and so on.
        val rounds = sections.maxOfOrNull { it.size } ?: 0
        // For example, sections of sizes 3 and 1 yield a1, b1, a2, a3, and the take then caps the
        // result at ten.
        val items = buildList { for (i in 0 until rounds) for (section in sections) section.getOrNull(i)?.let { add(it) } }.take(10)
        return buildJsonObject {
            put("items", JsonArray(items))
            // The note is chosen in order: time window first, then empty query, else a query that
            // matched nothing.
            if (items.isEmpty()) put("note", when { window != null -> "Nothing of those kinds from then; try other days or fewer words."; query.isEmpty() -> "Nothing of those kinds yet."; else -> "Nothing matches; try fewer or other words." })
        }
    }

    /** item_detail: a list row's full text, in slices of 6000 characters starting at `from`. */
    suspend fun itemDetail(input: JsonObject): JsonObject {
        val id = text("id", input).trim()
        // Only the first colon splits, so "memory:5" gives source memory and ref 5, and an id
        // without a colon gets an empty ref.
        val source = id.substringBefore(':'); val ref = id.substringAfter(':', "")
        // Each branch pairs a metadata object with the item's full text, and null means not found;
        // private custom pages also resolve to null, so they report as missing.
        val hit: Pair<JsonObject, String>? = when (source) {
            "custom" -> lookup.customPages.get(ref)?.takeIf { !it.isPrivate }?.let { page ->
                buildJsonObject {
                    put("kind", "custom_pages"); put("title", page.title)
                    put("of", page.fromLine())
                    put("overview", page.overview)
                    put("updated", lookup.formatTime(page.writtenAt))
                    if (page.from.isNotEmpty()) putJsonArray("sources") { page.from.forEach { add(JsonPrimitive(it.url)) } }
                } to (lookup.customPages.filesOf(ref).read(ref)?.plainText() ?: "")
            }
            "memory" -> lookup.memory.memories.value.find { it.id.toString() == ref }?.let { item -> buildJsonObject { put("source", item.source) } to item.text }
            "page", "history" -> {
                val doc = source; val dref = ref
                // The index row and the stored page are fetched independently, and either one
                // alone is enough to answer.
                val d = lookup.index.q.doc(doc, dref).executeAsOneOrNull()?.let(lookup.index::toMatch)
                val page = if (doc == "page") lookup.pages.q.page(dref).executeAsOneOrNull()?.let(lookup.pages::record) else null
                // The title prefers the index, the url prefers the page and falls back to the ref,
                // and the text is always empty for these kinds.
                if (d == null && page == null) null else buildJsonObject { put("kind", "pages"); put("title", d?.title ?: page?.title ?: ""); put("url", page?.url ?: d?.url ?: ref); put("state", if (page != null && page.state != PageState.Closed) "open" else "past"); if (((d?.at ?: page?.lastSeen ?: 0L)) > 0) put("when", lookup.formatTime(d?.at ?: page?.lastSeen ?: 0L)) } to ""
            }
            else -> null
        }
        if (hit == null) throw URLDecodeException("There is no item $id; ids come from look_up.")
        val (data, text) = hit
        // Clamping from into 0..length keeps substring from throwing on out-of-range offsets.
        val from = intOrNull("from", input)?.coerceIn(0, text.length) ?: 0
        val slice = text.substring(from, minOf(text.length, from + 6000))
        // next appears only while text remains: with 15000 characters, from 0 returns 6000 and
        // next 6000, while from 12000 returns 3000 and no next.
        return buildJsonObject { put("id", id); data.forEach { (k, v) -> put(k, v) }; if (text.isNotEmpty()) put("text", slice); if (from + slice.length < text.length) put("next", from + slice.length) }
    }

    /**
     * Splits text with Index.terms, so memory ranking uses the same terms the index does.
     */
    private fun String.textsOf() = terms()
}

// The tool input readers in the argument order these bodies call them.
private fun text(key: String, input: JsonObject): String = input.text(key)
private fun textOrNull(key: String, input: JsonObject): String? = input.textOrNull(key)
private fun texts(key: String, input: JsonObject): List<String> = input.texts(key)
private fun intOrNull(key: String, input: JsonObject): Int? = input.intOrNull(key)

/** The record of a stored page, as the browser restores a tab from it. */
private fun com.alvitec.core.pages.Pages.record(page: com.alvitec.core.db.Page) = com.alvitec.core.pages.Pages.record(page)
