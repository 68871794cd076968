/*
 * Kotlin suspend-style reader: reread either answers directly or answers later through the
 * Continuation.
 */
package com.alvitec.core.agents

import kotlinx.serialization.json.JsonElement

// Re-reads the current page.
interface PageReader {
    suspend fun reread(focus: List<String>): JsonElement
}
