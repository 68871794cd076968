/*
 * Pairs an item with a decision kind and derives the string key that identifies it.
 */
package com.alvitec.core.vault

/**
 * One decision about one item. `key` joins the kind's key and the item, and
 * also `value` for the kinds whose rows could otherwise share one key.
 */
data class Edit(val item: String, val kind: EditKind, val value: String?) {
    val key: String get() = when (kind.ordinal) {
        // A null value is still appended, giving a key that ends in ":null".
        2, 3, 7 -> "${kind.key}:$item:$value"
        else -> "${kind.key}:$item"
    }
}
