/*
 * Tool that rewrites one memory's text and echoes the resolved id back as JSON.
 */
package com.alvitec.core.memory

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.text

import io.ktor.http.URLDecodeException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Replaces the text of the memory named by `id` with the trimmed `text`, at most 1000 chars. */
public class AmendMemoryTool(private val context: QaQueueDb) {
  /**
   * The id is resolved and the helper cast before the text argument is read.
   */
  public suspend fun invoke(arguments: JsonObject, scope: ToolScope): JsonObject {
    val id = context.id(arguments.text("id"))
    val memory = context.helper as Memory
    // Trimming comes before the cut, so surrounding spaces never use up the 1000-char limit;
    // whitespace-only input becomes empty.
    val text = arguments.text("text").trim().take(1_000)
    // Empty text throws here, so amend is never called and the memory stays unchanged.
    if (text.isEmpty()) {
      throw URLDecodeException("Send the new text.")
    }
    memory.amend(id, text)
    return JsonObject(mapOf("amended" to JsonPrimitive(id)))
  }
}
