/*
 * Builds a Memory from id, text, source and timestamp values.
 */
package com.alvitec.core.db

internal object MemoriesFactory : (Long, String, String, Long) -> Memory {
  override fun invoke(id: Long, text: String, source: String, at: Long): Memory = Memory(id, text, source, at)
}
