/*
 * What the task sheet shows of one task: an approval to give, a need to answer, a wait for its
 * turn, its work in progress, or how it ended. The sheet picks one per task and draws its gate.
 */
package com.alvitec.core.agents

/** One task as the task sheet shows it, titled in every state. */
sealed interface TaskView {
    val title: String

    /** The task waits for the user to approve [approval]. */
    data class Approve(val id: String, override val title: String, val approval: TaskApproval) : TaskView

    /** The task waits for the user to answer [need]. */
    data class Needs(val id: String, override val title: String, val need: Need) : TaskView

    /** The task is queued; [line] says what it waits for. */
    data class Waiting(val id: String, override val title: String, val line: String) : TaskView

    /** The task runs: [doing] now, since [since], with the [steps] done so far. */
    data class Working(
        val id: String,
        override val title: String,
        val doing: String,
        val since: Long,
        val steps: List<Step>,
    ) : TaskView

    /** The task ended in [state]; [retry] offers to run it again. */
    data class Ended(
        val id: String,
        override val title: String,
        val state: TaskState,
        val summary: String,
        val retry: Boolean,
    ) : TaskView
}
