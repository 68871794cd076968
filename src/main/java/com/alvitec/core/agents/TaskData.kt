/*
 * The input of an agent task as its row keeps it and the relay reads it: the goal and the user's
 * words, the page it started on, what the app remembers of the user, the local time and place,
 * and the tab and privacy it runs with.
 */
package com.alvitec.core.agents

import com.alvitec.core.request.PageRef
import kotlinx.serialization.Serializable

/** One task's input. */
@Serializable
data class TaskData(
    val goal: String,
    val words: List<String>,
    val page: PageRef?,
    val memories: List<String>,
    val now: String,
    val region: String?,
    val area: String?,
    val tab: String?,
    val isPrivate: Boolean,
)
