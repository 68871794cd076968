/*
 * The ask's reading of a request: what it sends the model (the request, the page it is asked
 * over, the commands the app can run, what is known of the user and the thread so far) and what
 * comes back (whether to answer it, and where from; run it as a task; write it up as a page; keep
 * it in mind; or run a command). For example, "Download my last invoice" comes back as a Task,
 * "Remember I'm vegetarian" as Remember with "I'm vegetarian".
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

/** What the ask does with a request. */
@Serializable
enum class Act {
    Answer,
    Task,
    Write,
    Remember,
    Command,
}

/** A request as the model reads it; [written] is the title of the written page it is asked over. */
@Serializable
data class RequestData(
    val request: String,
    val page: PageRef?,
    val written: String?,
    val commands: List<CommandInfo>,
    val memories: List<String>,
    val now: String,
    val thread: List<String>,
)

/**
 * The model's reading: [act], where an answer looks ([lookIn]), the task's or page's [title], the
 * fact to [remember], and the [command] to run with its [query].
 */
@Serializable
data class RequestOutput(
    val act: Act = Act.Answer,
    val lookIn: LookIn? = null,
    val title: String? = null,
    val remember: String? = null,
    val command: String? = null,
    val query: String? = null,
)
