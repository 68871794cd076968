/*
 * Immutable value record; lists and bar must be non-null, while round, line, all and groupsMeta
 * may be null.
 */
package com.alvitec.core.vault

/**
 * Generated equals and hashCode compare the lists element by element.
 */
data class Review(
    val chips: List<*>,
    val round: Round?,
    val line: String?,
    val all: Boolean?,
    val you: List<*>,
    val merges: List<*>,
    val deletes: List<*>,
    val edits: List<*>,
    val groups: List<*>,
    val groupsMeta: String?,
    val bar: Bar,
)
