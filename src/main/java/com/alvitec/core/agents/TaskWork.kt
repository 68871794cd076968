/*
 * Lets the shell start, stop and answer agent tasks through the Tasks engine and the Needs store,
 * whose lateinit fields must all be set before any call. start builds a TaskData from the page or
 * tab named by Over and writes a task row. It then either launches the task or leaves it queued.
 * shown holds which task's sheet is open. answer and tab supply what the task shelf displays.
 */
package com.alvitec.core.agents

import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.LocalTimeKt.localNow
import com.alvitec.core.backend.WireJson
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.allows
import com.alvitec.core.request.PageRef
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.TaskLine
import com.alvitec.core.shell.TaskPort
import com.alvitec.core.system.Qa
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class TaskWork : TaskPort {
  lateinit var needs: Needs
  lateinit var tasks: StateFlow<List<TaskLine>>
  /**
   * Id of the task whose sheet is open, or null; showSheet sets it, closeSheet clears it, and
   * start sets it for tasks not tied to a tab.
   */
  lateinit var shown: MutableStateFlow<String?>
  lateinit var sheet: StateFlow<String?>
  lateinit var needsTick: MutableStateFlow<Int>

  lateinit var engine: Tasks
  lateinit var approval: (String) -> TaskApproval?
  lateinit var surfaced: MutableMap<String, Any?>
  lateinit var allowSignIn: () -> Boolean
  lateinit var declineSignIn: () -> Unit
  // Where the phone is now; seeds a task's data when it starts.
  lateinit var whereabouts: PhoneWhereabouts
  lateinit var memories: () -> List<String>
  // Starts private browsing for a private task, and remembers which tasks are private.
  lateinit var startPrivate: () -> Unit
  /**
   * Filled by start only after a task id was granted, so a refused start adds nothing.
   */
  lateinit var privateTaskIds: MutableSet<String>
  /** Whether the tab is still open. */
  lateinit var isOpen: (String) -> Boolean
  /** Tells the user one short line. */
  lateinit var say: (String) -> Unit

  fun showSheet(taskId: String) { shown.value = taskId }
  override fun closeSheet() { shown.value = null }

  /** The user answered a need. A code need gets the text as its reply; else
   *  every open non-code need of the task is answered with the user's words. */
  suspend fun answer(n: Need, text: String) {
    // Blank text is dropped without answering anything or bumping needsTick.
    if (text.isBlank()) return
    if (n.reply == Reply.Code) needs.reply(n.id, text)
    else {
      // Every open need of the task except code needs receives the same JSON object, {"userSaid":
      // text}, so one reply settles them all.
      needs.q.openNeeds(n.task).executeAsList()
        .filterNot { it.reply == "code" }
        .forEach { row ->
          needs.answer(row.id, buildJsonObject { put("userSaid", text) })
        }
    }
    // Bumping the counter lets observers of needsTick see that needs changed even when no task
    // status did.
    needsTick.value++
  }
  /** Starts a task and shows its live sheet at once, unless it works in a tab.
   *  A private task starts private browsing first. Returns the task's id, or ""
   *  when tasks can't run now. */
  override fun start(
    goal: String,
    title: String,
    over: Over,
  ): String {
    // Page and tab are both dropped when Over carries written text, so such a task starts with no
    // page and no tab.
    val here = over.url
      ?.takeIf { over.written == null }
      ?.let { url -> PageRef(url, over.title.orEmpty()) }
    val there = over.tab.takeIf { over.written == null }
    val privately = over.isPrivate
    if (privately) startPrivate()
    val data = TaskData(
      goal = goal,
      words = listOf(goal),
      page = here,
      memories = memories(),
      now = localNow(),
      region = whereabouts.region(),
      area = whereabouts.area(),
      tab = there,
      isPrivate = privately,
    )
    // A blank title falls back to the goal, and the name is capped at 120 characters; a
    // 300-character goal yields a 120-character name.
    val name = (if (title.isBlank()) goal else title).take(120)
    // If the mode forbids TaskTurn, no row is written and start returns "" after telling the user.
    val id = if (!engine.mode.value.allows(Activity.TaskTurn, true)) {
      null
    } else {
      val newId = engine.newId()
      // A task that may not start now waits in the queue.
      val running = engine.mode.value.allows(Activity.TaskStart, true)
      val queued = !running
      val startedAt = engine.now()
      engine.q.insert(
        newId,
        name,
        null,
        Tasks.FEATURE.tag,
        WireJson.encodeToString(TaskData.serializer(), data),
        (if (running) TaskState.Running else TaskState.Queued).key,
        startedAt,
        startedAt,
      )
      if (there != null) {
        // Tabs are stored as a JSON string list on the row; tab() decodes the same list.
        engine.q.setTabs(WireJson.encodeToString(Tasks.strings, listOf(there)), newId)
      }
      if (!running) {
        engine.publish()
      } else {
        engine.launch(engine.q.task(newId).executeAsOne(), false)
      }
      val timeline = Qa.timeline
      if (timeline.on) {
        timeline.record(
          "task.start",
          buildJsonObject {
            put("task", newId)
            put("title", name)
            put("goal", goal)
            put("queued", queued)
          },
          false,
        )
      }
      newId
    }
    if (id == null) {
      say("Tasks need AlviTec's models")
      return ""
    }
    if (privately) privateTaskIds += id
    when {
      there != null -> Unit
      here != null -> shown.value = id
      else -> shown.value = id
    }
    return id
  }
  fun stop(taskId: String) { engine.stop(taskId, false) }

  /** The task's first still-open tab, or null when none is left. */
  fun tab(taskId: String): String? =
    (engine.q.task(taskId).executeAsOneOrNull()
      ?.let { task -> WireJson.decodeFromString(Tasks.strings, task.tabs) }
      ?: emptyList())
      .filter(isOpen)
      .let { it.firstOrNull() ?: it.lastOrNull() }
}
