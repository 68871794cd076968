/*
 * The engine that runs agent tasks. Each task is a row: its input, its state and the journal of its
 * conversation (the calls of the last turn, their results, the call in flight, the words waiting
 * and one task_turn row per turn). launch runs a row's conversation through Runner on the engine's
 * scope, writing every step to the row, so a task cut by a restart is launched again from where
 * its journal stands. publish turns the unfinished rows into the statuses the shell shows, and
 * stop cancels a run and marks its row stopped.
 */
package com.alvitec.core.agents

import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.LocalTimeKt.localNow
import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.db.Task
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.ToolResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Starts, runs, journals and stops agent tasks. */
class Tasks(
    val q: IndexQueries,
    val mode: StateFlow<Mode>,
    private val relay: ModelRelay,
    /** The tools the tasks may call; its helper reads the pages again after a restart. */
    private val registry: QaQueueDb,
    val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val jobs = ConcurrentHashMap<String, Job>()
    private val lines = ConcurrentHashMap<String, String>()
    private val notes = ConcurrentHashMap<String, String>()
    private val statuses = MutableStateFlow<List<TaskStatus>>(emptyList())

    /** The unfinished tasks as the shell shows them, oldest first. */
    internal val active: StateFlow<List<TaskStatus>> = statuses

    /** A new task id. */
    fun newId(): String = UUID.randomUUID().toString()

    /** The time now in epoch milliseconds. */
    fun now(): Long = clock()

    /** The state of task [id], or null when there is no such task. */
    fun state(id: String): TaskState? =
        q.task(id).executeAsOneOrNull()?.let { task -> TaskState.entries.firstOrNull { it.key == task.state } }

    /** The title of task [id], or "" when there is no such task. */
    fun title(id: String): String = q.task(id).executeAsOneOrNull()?.title.orEmpty()

    /** Reads the unfinished rows again into [active]. */
    fun publish() {
        statuses.value = q.tasksIn(listOf(TaskState.Queued.key, TaskState.Running.key)).executeAsList()
            .sortedBy { it.started }
            .map { task ->
                val state = TaskState.entries.first { it.key == task.state }
                val line = lines[task.id] ?: if (state == TaskState.Queued) "Waiting to start" else "Working"
                TaskStatus(task.id, task.title, state, line, notes[task.id], task.started)
            }
    }

    /**
     * Runs [task] on the engine's scope. A [resumed] task goes on from its journal and its tools'
     * pages are read again; a fresh one starts a new run. A task that runs already is left alone.
     */
    fun launch(task: Task, resumed: Boolean) {
        if (jobs[task.id]?.isActive == true) return
        val id = task.id
        if (task.state != TaskState.Running.key) q.setState(now(), TaskState.Running.key, null, id)
        if (!resumed) q.newRun(now(), id)
        lines.remove(id)
        notes.remove(id)
        jobs[id] = scope.launch {
            try {
                finish(id, converse(id, resumed))
            } catch (stopped: WorkStopped) {
                q.setState(now(), TaskState.Stopped.key, stopped.message, id)
            } finally {
                val job = coroutineContext[Job]
                if (jobs.remove(id, job) || !jobs.containsKey(id)) {
                    lines.remove(id)
                    notes.remove(id)
                }
                publish()
            }
        }
        publish()
    }

    /**
     * Stops task [id]. With [keep] its row stays as it is, so that the next start of the app
     * launches it again; else it is marked stopped.
     */
    fun stop(id: String, keep: Boolean) {
        jobs.remove(id)?.cancel()
        if (!keep) q.setState(now(), TaskState.Stopped.key, "Stopped", id)
        publish()
    }

    /** Runs the ended task [id] again from its start, with its title and input as they were. */
    suspend fun retry(id: String) {
        val task = q.task(id).executeAsOneOrNull() ?: return
        q.transaction {
            q.restart(task.title, task.input, TaskState.Running.key, id, now())
            q.deleteTurns(id)
        }
        launch(q.task(id).executeAsOne(), false)
    }

    /** Stops task [id] and deletes it with its turns and needs, leaving no trace of it. */
    fun forget(id: String) {
        jobs.remove(id)?.cancel()
        // Turns and needs go before the task row itself, so no remaining row names a deleted task.
        q.transaction {
            q.deleteTurns(id)
            q.deleteNeeds(id)
            q.deleteTask(id)
        }
        publish()
    }

    /**
     * Launches the queued tasks that [mode] lets go on: a task that has taken turns continues
     * from its journal, one that has not starts. Under a mode that forbids TaskStart, a task
     * with zero turns stays queued.
     */
    fun handleMode(mode: Mode) {
        for (task in q.tasksIn(listOf(TaskState.Queued.key)).executeAsList()) {
            val started = task.turns > 0L
            if (started && mode.allows(Activity.TaskTurn, false)) launch(task, true)
            if (!started && mode.allows(Activity.TaskStart, false)) launch(task, false)
        }
    }

    /** Follows the mode, one change at a time, for as long as the caller's scope runs. */
    suspend fun runModes() {
        mode.collect(::handleMode)
    }

    /** Runs the row's conversation from its journal to an ending. */
    private suspend fun converse(id: String, resumed: Boolean): Ending {
        val task = q.task(id).executeAsOne()
        val conversation = Conversation(
            agent = task.agent.ifEmpty { AGENT },
            feature = Feature.of(task.feature) ?: FEATURE,
            data = WireJson.parseToJsonElement(task.input),
            history = q.turns(id).executeAsList(),
            calls = WireJson.decodeFromString(calls, task.calls),
            results = WireJson.decodeFromString(results, task.results),
            running = task.running,
            said = WireJson.decodeFromString(strings, task.said),
        )
        val journal = object : Journal {
            override fun turned(turn: Conversation) {
                q.transaction {
                    q.addTurn(id, turn.history.size - 1L, turn.history.last())
                    save(id, turn)
                }
            }

            override fun progressed(progress: Conversation) = save(id, progress)
        }
        return Runner(relay, registry) { localNow() }.run(
            conversation,
            Scope(id),
            journal,
            TURNS,
            reread = resumed,
            // A mode that no longer allows task turns parks the task until it does.
            canContinue = { mode.value.allows(Activity.TaskTurn, true) },
        )
    }

    private fun save(id: String, conversation: Conversation) = q.journal(
        WireJson.encodeToString(calls, conversation.calls),
        WireJson.encodeToString(results, conversation.results),
        conversation.running,
        WireJson.encodeToString(strings, conversation.said),
        conversation.history.size.toLong(),
        now(),
        id,
    )

    /** Writes how the run ended to the row. */
    private fun finish(id: String, ending: Ending) {
        when (ending) {
            is Ending.Answered -> {
                val output = ending.output?.let {
                    runCatching { WireJson.decodeFromJsonElement(TaskOutput.serializer(), it) }.getOrNull()
                }
                // An answer whose outcome is failed ends the task stopped, so it offers Try again.
                val state = if (output?.outcome == "failed") TaskState.Stopped else TaskState.Done
                q.setState(now(), state.key, output?.summary ?: ending.text.ifBlank { null }, id)
            }
            // A parked task waits in the queue until the mode lets it go on.
            Ending.Parked -> q.setState(now(), TaskState.Queued.key, null, id)
            Ending.Capped -> q.setState(now(), TaskState.Stopped.key, "Stopped after $TURNS turns", id)
            is Ending.Failed -> q.setState(
                now(),
                TaskState.Stopped.key,
                if (ending.tooLong) "The task grew too long" else "Couldn't reach AlviTec's models",
                id,
            )
        }
    }

    /** What the tools of task [id] reach: its tabs, its status line and its steps. */
    private inner class Scope(private val id: String) : ToolScope {
        override fun getTabs(): List<String> =
            q.task(id).executeAsOneOrNull()?.let { WireJson.decodeFromString(strings, it.tabs) } ?: emptyList()

        override fun getOwner(): String = id

        override fun opened(title: String) = doing(title)

        override fun doing(status: String) {
            lines[id] = status
            publish()
        }

        override fun noting(title: String) {
            notes[id] = title
            publish()
        }

        override fun stepped(tool: String, args: Call, tab: String?) {
            val task = q.task(id).executeAsOneOrNull() ?: return
            q.setSteps(WireJson.encodeToString(stepList, steps(task.steps) + Step(tool, tab)), id)
        }

        override fun searched(s: RelayEvent.Searched) {
            s.webStep()?.let { (line, step) ->
                doing(line)
                stepped(step.title, Call("", "", JsonObject(emptyMap())), step.detail)
            }
        }
    }

    companion object {
        /** The feature that task rows carry and the relay counts them under. */
        val FEATURE = Feature.TASKS

        /** The agent that runs a task whose row names none. */
        const val AGENT = "tasks"

        /** The most turns one run of a task takes. */
        const val TURNS = 40

        /** A JSON list of strings, as rows keep tabs and words. */
        val strings = ListSerializer(String.serializer())
        private val calls = ListSerializer(Call.serializer())
        private val results = ListSerializer(ToolResult.serializer())
        private val stepList = ListSerializer(Step.serializer())

        /** The steps a row keeps; an unreadable list is none. */
        fun steps(json: String): List<Step> = runCatching { WireJson.decodeFromString(stepList, json) }.getOrDefault(emptyList())
    }
}
