/*
 * Backs several one-argument callbacks with one class: classId picks the behaviour, and the
 * mutable text field is the only captured value, so text must be set before the object is invoked.
 * Ids 0 and 1 set text as a semantics content description, ids 2 and 21 are item predicates, ids 3
 * to 20 bind text into a SQL statement, and any other id merges a string piece into text.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.cash.sqldelight.driver.android.AndroidStatement
import com.alvitec.core.vault.ItemMeta
import java.util.Locale

/**
 * Each classId expects a different type for p1, and a mismatch fails with ClassCastException at
 * the cast.
 */
class RowsLambda0(val classId: Int) : (Any?) -> Any? {
    var text: String? = null

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Ids 0 and 1 and the merge branch dereference text with !!, so a null text throws
            // NullPointerException.
            0 -> {
                (p1 as SemanticsPropertyReceiver).contentDescription = text!!
                return Unit
            }
            1 -> {
                (p1 as SemanticsPropertyReceiver).contentDescription = text!!
                return Unit
            }
            2 -> {
                // True for items that do not match the search query
                val meta = p1 as ItemMeta
                val query = text
                var matches = false
                // A null query leaves matches false, so every item is reported as not matching.
                if (query != null) {
                    matches = meta.title.lowercase(Locale.ROOT).contains(query) ||
                        meta.sites.any { it.site.lowercase(Locale.ROOT).contains(query) }
                }
                return !matches
            }
            // Binds text, which may be null, to parameter index 0 of the statement; ids 3 to 20
            // all do the same thing.
            3 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            4 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            5 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            6 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            7 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            8 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            9 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            10 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            11 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            12 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            13 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            14 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            15 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            16 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            17 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            18 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            19 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            20 -> { (p1 as AndroidStatement).bindString(0, text); return Unit }
            // True for every item except the one whose id equals text.
            21 -> return (p1 as ItemMeta).id != text
            else -> {
                val part = p1 as String
                var result = text!!
                // A blank piece replaces the result only if it is at least as long, and a
                // non-blank piece is appended: with text "ab", "   " gives "   ", " " keeps "ab"
                // and "cd" gives "abcd".
                if (part.isBlank()) {
                    if (part.length >= result.length) {
                        result = part
                    }
                } else {
                    result += part
                }
                return result
            }
        }
    }
}
