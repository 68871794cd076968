/*
 * Where a task stands, with the key its row stores: "queued", "running", "done" or "stopped".
 */
package com.alvitec.core.agents

/** The state of a task; [key] is the value of the row's state column. */
enum class TaskState {
    Queued,
    Running,
    Done,
    Stopped;

    /** The stored form, the name in lower case; Running gives "running". */
    val key: String get() = name.lowercase()

    /** Whether the task has not ended: it waits in the queue or runs. */
    val active: Boolean get() = this == Queued || this == Running
}
