/*
 * Immutable value with a title, optional query, url and page reference, and a word list.
 */
package com.alvitec.core.request

data class CommandCall(
    val title: String,

    val query: String?,
    val url: String?,

    val page: PageRef?,
    val words: List<String>
)
