/*
 * Immutable sheet snapshot: visibility, keyboard, typed words, two flags, rows and an optional
 * marked row.
 */
package com.alvitec.core.sheet

data class SheetState(
    val shown: Boolean = false,
    val keyboard: Boolean = true,
    val words: String = "",
    val private: Boolean = false,
    val history: Boolean = false,
    val lines: List<Line> = emptyList(),
    val marked: Line? = null
)
