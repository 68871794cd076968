/*
 * Models each history column entry as either a visited page or a written page, both with a time
 * and a title, and matches entries against a search by word prefixes.
 */
package com.alvitec.core.trails

import com.alvitec.core.request.terms
import com.alvitec.core.shell.WrittenPage

/**
 * One line of the history column: a visited page or a written page.
 */
sealed interface HistoryLine {
    /** When the line happened. */
    val at: Long
    val title: String

    data class Page(
        val url: String,
        override val title: String,
        val site: String,
        override val at: Long,
        val tab: String?,
        /** Every URL folded into this line. */
        val urls: List<String>,
    ) : HistoryLine

    data class Written(val page: WrittenPage) : HistoryLine {
        override val at: Long get() = page.usedAt
        override val title: String get() = page.title
    }

    /** Whether every term of the query starts some word of the title or, for pages, the site. */
    fun found(query: String): Boolean {
        val terms = query.terms()
        // Pages add their site to the searchable words, while a written page offers only its
        // title.
        val text = (title + " " + ((this as? Page)?.site ?: "")).terms()
        // An empty query yields no terms, so every line matches.
        return terms.all { t -> text.any { it.startsWith(t) } }
    }
}
