package com.alvitec.core.agents

/**
 * A run of a task: its state, summary, the steps taken so far, when it started and when it was last updated.
 */
data class TaskRun(var id: String, var title: String, var state: TaskState, var summary: String?, var steps: List<Step>, var since: Long, var updated: Long)
