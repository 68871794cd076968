/*
 * One function object serves four jobs over a shared list, chosen by mode, and the list must be
 * assigned before invoke. Mode 0 tests whether a field's id already appears among the list's
 * Triples. Mode 1 maps a row position to its pkg. Mode 2 binds JSON values to a statement, and any
 * other mode reads a cursor into JSON objects.
 */
package com.alvitec.core.vault

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidCursor
import app.cash.sqldelight.driver.android.AndroidStatement
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.core.browser.Field
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Shared function object; [mode] selects which of the bodies below runs against [list].
 */
class FillerLambda1(
    val mode: Int,
) : (Any?) -> Any? {
    lateinit var list: List<Any?>

    override fun invoke(p1: Any?): Any? = when (mode) {
        0 -> {
            val pair = p1 as Pair<*, *>
        val field = pair.first as Field
        // Matches on id alone, so the pair's second value plays no part in the test.
        list.any { ((it as Triple<*, *, *>).first as Field).id == field.id }
        }
        1 -> {
            val position = p1 as Int
        (list[position] as AppRowState).pkg
        }
        2 -> {
            val statement = p1 as AndroidStatement
        // Bind each JSON value: nulls as null, non-string integers as longs, everything else as text.
        for ((index, entry) in list.withIndex()) {
            val s = (entry as Pair<*, *>).second as JsonElement?
            val prim = s as? JsonPrimitive
            if (prim == null || prim is JsonNull) {
                statement.bindString(index, null)
                continue
            }
            if (prim.isString) {
                statement.bindString(index, prim.content)
                continue
            }
            val long = prim.longOrNull
            // A value like 1.5 has no long form, so it is bound as the text "1.5".
            if (long != null) statement.bindLong(index, long) else statement.bindString(index, prim.content)
        }
        Unit
        }
        else -> {
            val cursor = p1 as AndroidCursor
        val rows = mutableListOf<JsonObject>()
        // Read every row into a JSON object keyed by the column names in list.
        while (cursor.next().value) {
            val row = LinkedHashMap<String, JsonElement>()
            for ((index, column) in list.withIndex()) {
                val name = column as String

                // getLong can throw on text, and runCatching turns that into null.
                val l = runCatching { cursor.getLong(index) }.getOrNull()
                val s = cursor.getString(index)
                row[name] = if (s == null) JsonNull else {
                    // A long is kept only when its text round-trips. "42" becomes the number 42,
                    // while "042" or "abc" stay strings.
                    if (l != null && l.toString() == s) JsonPrimitive(l) else JsonPrimitive(s)
                }
            }
            rows.add(JsonObject(row))
        }
        // Rows keep cursor order, and LinkedHashMap keeps each row's column order.
        QueryResult.Value(rows)
        }
    }
}
