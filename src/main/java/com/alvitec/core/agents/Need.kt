package com.alvitec.core.agents

/**
 * What a run is waiting on from the user: the question, the kind of reply that answers it, and where it points.
 */
data class Need(
    /** The id of this need. */
    val id: String,
    /** The task it is for. */
    val task: String,
    /** Its title. */
    val title: String,
    /** The question, plainly asked. */
    val question: String,
    /** The kind of reply that answers it. */
    val reply: Reply,
    /** Options to choose from. */
    val options: List<String>,
    /** The tab it points at, or none. */
    val tab: String?,
    /** The ref it points at, or none. */
    val ref: String?,
)
