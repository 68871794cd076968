/*
 * Tool that removes one memory and reports success as JSON.
 */
package com.alvitec.core.memory

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.text

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Forgets the memory named by the `id` argument. */
public class ForgetMemoryTool(private val context: QaQueueDb) {
  /**
   * The helper must be a Memory or the cast throws; once forget returns, the reply is always
   * forgotten true.
   */
  public suspend fun invoke(arguments: JsonObject, scope: ToolScope): JsonObject {
    val id = context.id(arguments.text("id"))
    val memory = context.helper as Memory
    memory.forget(id)
    return JsonObject(mapOf("forgotten" to JsonPrimitive(true)))
  }
}
