/*
 * Pulls icon candidates from two sources: regex-scanned `<link>` tags in a page head (parse,
 * manifest) and the `icons` array of a manifest JSON body (manifestIcons). Both produce IconLink
 * values with raw, possibly relative hrefs. order then drops SVGs and duplicate hrefs and ranks
 * them: non-maskable icons first, then those at least the target size, then touch icons, then the
 * closest size.
 */
package com.alvitec.core.browser

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

/**
 * Parse a page's declared web-app manifest URL and the icons its `<link>`
 * tags point at. Hrefs are kept as written and may be relative.
 */
object IconLinks {
    /**
     * Each match runs only to the first `>`, so a `>` inside a quoted attribute value cuts the tag
     * short.
     */
    private val linkTag = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * The three alternatives are separate groups (double-quoted, single-quoted, unquoted), so at
     * most one of groups 2–4 holds the value.
     */
    private val attribute =
        Regex("""([a-zA-Z-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Names are lowercased; if a name repeats, associate keeps the last one; an empty quoted value
     * becomes "".
     */
    private fun attributes(tag: String): Map<String, String> =
        attribute.findAll(tag).associate {
            it.groupValues[1].lowercase() to
                it.groupValues.drop(2).firstOrNull { v -> v.isNotEmpty() }.orEmpty()
        }

    /** The manifest URL declared by `<link rel="manifest">`, or null. Raw href — may be relative. */
    fun manifest(head: String): String? {
        // Uses the first link whose whitespace-split rel contains "manifest", case-insensitively.
        // If that href is blank, the result is null and later manifest links are not tried.
        val href = linkTag.findAll(head).asSequence()
            .map { attributes(it.value) }
            .firstOrNull { (it["rel"] ?: "").lowercase().split(Regex("\\s+")).contains("manifest") }
            ?.get("href")?.trim()
        return href?.takeIf { it.isNotEmpty() }
    }

    /** Icons from a fetched manifest's `icons` array, raw srcs — hrefs may be relative. */
    fun manifestIcons(body: String): List<IconLink> {
        // A body that is not valid JSON, or whose root is not an object, gives an empty list.
        val json = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
        val icons = json?.get("icons") as? JsonArray ?: return emptyList()
        return icons.mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            val src = o["src"]?.jsonPrimitive?.contentOrNull
                ?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Splitting on single spaces means "maskable any" is not maskable.
            val purposes = o["purpose"]?.jsonPrimitive?.contentOrNull.orEmpty()
                .lowercase().split(' ')
            IconLink(
                href = src,
                size = size(o["sizes"]?.jsonPrimitive?.contentOrNull),
                svg = o["type"]?.jsonPrimitive?.contentOrNull?.contains("svg", true) ?: false ||
                    src.substringBefore('?').endsWith(".svg", true),
                maskable = "maskable" in purposes && "any" !in purposes,
            )
        }
    }

    /** Raster icons, one per href, ranked for a [target]-px slot. */
    fun order(
        target: Int,
        icons: List<IconLink>,
    ): List<IconLink> =
        icons.filter { !it.svg }.distinctBy { it.href }.sortedWith(
            compareBy<IconLink>(
                { it.maskable },
                { it.size < target },
                { !it.touch },
                { abs(it.size - target) },
            ),
        )

    /** Every usable (non-data:) icon or apple-touch-icon declaration. */
    fun parse(head: String): List<IconLink> = linkTag.findAll(head).asSequence()
        .mapNotNull { tag ->
            val a = attributes(tag.value)
            val rel = a["rel"]?.lowercase()?.split(Regex("\\s+")).orEmpty()
            // data: URIs and blank hrefs are skipped before the rel check.
            val href = a["href"]?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("data:") }
                ?: return@mapNotNull null
            val touch = rel.any { it.startsWith("apple-touch-icon") }
            if ("icon" !in rel && !touch) return@mapNotNull null
            // An apple-touch-icon with no usable sizes defaults to 180; any other icon defaults to
            // 0.
            IconLink(href, size(a["sizes"]).takeIf { it > 0 } ?: if (touch) 180 else 0,
                touch, svg = a["type"]?.contains("svg", true) ?: false ||
                    href.substringBefore('?').endsWith(".svg", true))
        }.toList()

    /**
     * Takes the largest width, so "16x16 32x32" gives 32, while "any" or null gives 0.
     */
    private fun size(sizes: String?): Int =
        sizes.orEmpty().lowercase().split(Regex("\\s+"))
            .mapNotNull { it.substringBefore('x').toIntOrNull() }.maxOrNull() ?: 0
}
