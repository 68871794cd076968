package com.alvitec.core.agents

/** What a task's chip shows: its title, its engine's one-line state, and an
 *  optional note shown in place of that line. */
internal data class TaskStatus(
  val id: String,
  val title: String,
  val state: TaskState,
  val line: String,
  /** A line shown instead of [line], or null. */
  val note: String?,
  val since: Long,
)
