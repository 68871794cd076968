/*
 * How the sheet scores a stored offer's names against the typed words: both are normalized to
 * their folded terms, and a name scores by how much of it the words cover from its start.
 */
package com.alvitec.core.memory

import com.alvitec.core.request.terms

/** The folded terms of [text] joined by single spaces, so "  Open  Maps!" becomes "open maps". */
fun normalize(text: String): String = text.terms().joinToString(" ")

/**
 * How well the normalized [query] names the normalized [name]: 1.0 when they are equal, the
 * share of the name's length the query covers when the name starts with it, else 0.0.
 */
fun one(query: String, name: String): Double = when {
    query.isEmpty() || name.isEmpty() -> 0.0
    name == query -> 1.0
    name.startsWith(query) -> query.length.toDouble() / name.length
    else -> 0.0
}
