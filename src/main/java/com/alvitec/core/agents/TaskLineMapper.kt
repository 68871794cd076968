/*
 * Builds one shelf row per TaskStatus, asking TaskWork for the task's open tab, pending approval
 * and open need. A status's note replaces its line. An approval's text replaces a need's question.
 */
package com.alvitec.core.agents

import com.alvitec.core.shell.TaskLine

/** Maps the engine's task statuses to the task shelf's rows. */
internal class TaskLineMapper(
  private val work: TaskWork,
)
{
  /** The inputs after [statuses] only make the rows be mapped again. */
  @Suppress("UNUSED_PARAMETER")
  suspend operator fun invoke(
    statuses: List<TaskStatus>,
    tick: Long,
    needsTick: Int,
    count: Int,
    extra: Any?,
  ): List<TaskLine> =
    statuses.map { status ->
      val id = status.id
      // Reads the task row afresh on every mapping, so a closed tab drops out next time.
      val tab = work.tab(id)
      val doing = status.note ?: status.line
      // An approval's text comes first, else the question of the task's open need.
      val approval = work.approval(id)
      val needs =
        if (approval != null) approval.text
        else work.needs.open(id)?.question
      TaskLine(
        id = id,
        tab = tab,
        doing = doing,
        needs = needs,
      )
    }
}
