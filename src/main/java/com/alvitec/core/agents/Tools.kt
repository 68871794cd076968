/*
 * Reads typed fields from JSON tool arguments and turns search or page-read events into a progress
 * label plus a finished step. The text helper throws URLDecodeException when a key is missing or
 * not a string, while the OrNull helpers return null and texts silently drops non-string array
 * entries. webStep prefers the query and falls back to the URL only when the query yields no
 * words.
 */
package com.alvitec.core.agents

import com.alvitec.core.relay.RelayEvent.Searched
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** Search operators whose value is kept as a plain term when a query is described. */
private val OPERATORS = setOf(
  "intitle",
  "allintitle",
  "inurl",
  "allinurl",
  "intext",
  "allintext",
  "filetype",
  "ext",
  "related",
  "before",
  "after",
)

/** A capability: a name, a direct run, and a replayable flag. */
internal class Tool(val name: String, val replayable: Boolean, val run: suspend (JsonObject, ToolScope) -> JsonElement)

internal fun tool(name: String, replayable: Boolean, run: suspend (JsonObject, ToolScope) -> JsonElement): Tool = Tool(name, replayable, run)

internal fun JsonObject.text(key: String): String =
  (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw URLDecodeException("Send $key as a string.")

internal fun JsonObject.textOrNull(key: String): String? =
  (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.intOrNull(key: String): Int? =
  (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull

internal fun JsonObject.boolOrNull(key: String): Boolean? =
  (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

internal fun JsonObject.texts(key: String): List<String> =
  ((this[key] as? JsonArray)?.mapNotNull {
    ((it as? JsonPrimitive)?.takeIf { p -> p.isString })?.content
  }) ?: emptyList()

/**
 * Describes a web search or a page read as an in-progress label and a finished
 * step. Returns null when the event has neither a usable query nor a URL.
 */
internal fun Searched.webStep(): Pair<String, Step>? {
  val q = query
  if (q != null) {
    val sites = mutableListOf<String>()
    val terms =
      Regex("""-?"[^"]*"|\S+""")
        .findAll(q)
        .map { it.value.trim('(', ')') }
        .mapNotNull { t ->
          val colon = t.indexOf(':')
          val operator = if (colon == -1) "" else t.substring(0, colon).lowercase()
          when {
            // site: filters are collected separately and shown as "on <site>"
            operator == "site" ->
              t.substringAfter(':', t)
                .removePrefix("www.")
                .trim('"')
                .takeIf(String::isNotEmpty)
                ?.also(sites::add)
                .let { null }

            operator in OPERATORS -> t.substringAfter(':', t).trim('"').takeIf(String::isNotEmpty)

            // A lone "-" is kept as a word, since exclusions need at least one character after the
            // minus.
            t == "OR" || t == "AND" || t == "|" || (t.startsWith("-") && t.length > 1) -> null

            else -> t.trim('"').takeIf(String::isNotEmpty)
          }
        }.joinToString(" ")
    // toSet removes repeated sites while keeping their first-seen order.
    val domains = sites
      .toSet()
      .joinToString(" or ")
    val scope = domains.takeIf { it.isNotEmpty() }?.let { if (terms.isEmpty()) it else "$terms on $it" } ?: terms
    // An empty scope skips the return, so a query of only exclusions still falls back to the URL.
    scope
      .trim()
      .takeIf(String::isNotEmpty)
      ?.take(200)
      ?.let { return "Searching the web" to Step("Searched the web", "“$it”") }
  }
  url
    ?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.let { raw ->
      val host =
        raw
          .substringAfter("://", raw)
          .substringBefore('/')
          .substringBefore('?')
          .substringBefore(':')
          .removePrefix("www.")
          .ifEmpty { raw }
      return "Reading $host" to Step("Read $host", raw.substringAfter("://", raw).removePrefix("www.").take(200))
    }
  return null
}
