/*
 * Remembers what the user types and masks it in JSON. add stores trimmed entries in a state flow
 * that collect exposes, and strip rebuilds objects and arrays recursively, masking listed values
 * in string primitives.
 */
package com.alvitec.core.relay

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Remembers values the user has typed in a field so they can be masked out of JSON.
 */
class Filled {
    val values = MutableStateFlow<Set<String>>(emptySet())

    /** Remember a value if it is at least four characters long after trimming. */
    fun add(value: String) {
        val candidate = value.trim()
        // Entries shorter than four characters after trimming, such as " abc ", are never
        // remembered.
        if (candidate.length < 4) return
        // Because values is a set, an entry added twice is stored once.
        values.update { it + candidate }
    }

    /** Collects the remembered values. */
    suspend fun collect(sink: FlowCollector<Set<String>>): Nothing = values.collect(sink)

    /** Replace every value of [filled] in string primitives of [node] with a mask. */
    fun strip(node: JsonElement, filled: List<String>): JsonElement = when (node) {
        is JsonPrimitive -> {
            if (node.isString && filled.isNotEmpty() && filled.any { node.content.contains(it) }) {
                // Replacements run in list order, so an earlier mask can change what a later value
                // matches; numbers, booleans and nulls are returned unchanged.
                val cleaned = filled.fold(node.content) { current, value -> current.replace(value, "•••") }
                JsonPrimitive(cleaned)
            } else {
                node
            }
        }
        is JsonObject -> JsonObject(node.mapValues { strip(it.value, filled) })
        is JsonArray -> JsonArray(node.map { strip(it, filled) })
    }
}
