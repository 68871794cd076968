/*
 * The relay data of the written pages and answers, and the outputs the models give back. The
 * field names are the wire names the backend reads and writes.
 */
package com.alvitec.core.custom

import kotlinx.serialization.Serializable

/** A page written from the sources read: what was [ask]ed, the [sources] and what memory says. */
@Serializable
data class CustomData(
    val ask: String,
    val words: List<String>,
    val sources: List<SourceText>,
    val memories: List<String>,
    val now: String,
)

/** A page written from the web on a [question], with where the phone is. */
@Serializable
data class ResearchData(
    val question: String,
    val words: List<String>,
    val memories: List<String>,
    val now: String,
    val region: String?,
    val area: String?,
)

/** A question answered from the one place looked in ([from]) and its [source] text, if any. */
@Serializable
data class AnswerData(
    val question: String,
    val from: String,
    val source: SourceText?,
    val memories: List<String>,
    val now: String,
    val region: String?,
    val area: String?,
    val thread: List<String>,
)

/** The page the model wrote: its [html] body, title, overview, web sources and change line. */
@Serializable
data class PageOutput(
    val title: String,
    val overview: String,
    val html: String,
    val sources: List<SourceLink> = emptyList(),
    val changed: String? = null,
)

/** The answer model's [reply], its [sources] and a [value] to copy, if any. */
@Serializable
data class AnswerOutput(
    val reply: String,
    val sources: List<SourceLink> = emptyList(),
    val value: String? = null,
)
