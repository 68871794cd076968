/*
 * Runs the task engine Tasks and its front, TaskWork, against an in-memory tasks database, a mode
 * flow, and a relay that answers from the turns list while recording every request in sent. The
 * engine uses an Unconfined scope, so a launched task runs on the calling thread up to its first
 * suspension, and a relay with ready answers finishes the task before start returns. The only
 * registered tool, "act", records its call id and then suspends forever, which stands in for a
 * call that is cut off. The tests walk a task through queued, running, done and stopped states, a
 * user's choice shown on the shelf, stop and retry, and resuming after a restart.
 */
package com.alvitec.core.agents

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.modes.Mode
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.TaskLine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskWorkTest {
    /**
     * A null database name makes the SQLite driver use an in-memory database, so each test starts
     * empty.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val q = AlviTecDb(driver).tasksQueries
    private val mode = MutableStateFlow(Mode.Normal)
    private val sent = ArrayList<RelayRequest>()
    /** Each request is answered by the next of these; a null one never answers. */
    private val turns = ArrayList<List<RelayEvent>?>()
    private val relay = ModelRelay { request ->
        sent += request
        // Turns are taken from the front, so a test must add one turn for each request it causes,
        // or removeAt throws.
        val events = turns.removeAt(0)
        // A null turn suspends until the run is cancelled, which keeps the task running.
        flow<Any> { if (events == null) awaitCancellation() else events.forEach { emit(it) } }
    }
    private val acted = ArrayList<String>()
    private val registry = QaQueueDb().apply {
        // The tool never returns, so a task that calls it stays inside that call until it is
        // stopped.
        register(tool("act", false) { _, scope -> acted += scope.call; awaitCancellation() })
        helper = `ToolRegistry$1`.INSTANCE
    }
    private val said = ArrayList<String>()

    @After
    fun close() = driver.close()

    /**
     * Each call builds a new engine on the same database, as a restart of the app would.
     */
    private fun engine() = Tasks(q, mode, relay, registry, CoroutineScope(Dispatchers.Unconfined))

    private fun work(engine: Tasks) = TaskWork().apply {
        this.engine = engine
        needs = Needs(q)
        shown = MutableStateFlow(null)
        whereabouts = PhoneWhereabouts(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Unconfined))
        memories = { listOf("Likes window seats") }
        startPrivate = {}
        privateTaskIds = HashSet()
        isOpen = { true }
        // Messages meant for the user are collected in said for the assertions.
        say = { said += it }
    }

    /**
     * A final answer with outcome "done", whose summary is stored on the row.
     */
    private fun done(summary: String) =
        listOf(RelayEvent.Done(buildJsonObject { put("outcome", "done"); put("summary", summary) }, "b"))

    @Test
    fun startWritesARunningRowThatRunsToItsAnswer() {
        turns += done("Booked for eight")
        val engine = engine()
        val id = work(engine).start("Book a table", "", Over(url = "https://food.example/", title = "Food"))
        val row = q.task(id).executeAsOne()
        assertEquals(TaskState.Done.key, row.state)
        assertEquals("Booked for eight", row.summary)
        assertEquals("Book a table", row.title)
        // The relay got the task's data as its input, under the tasks feature.
        val input = sent.single().input.jsonObject
        assertEquals(JsonPrimitive("Book a table"), input["goal"])
        assertEquals(Tasks.FEATURE, sent.single().feature)
        // Nothing stays active once the run has ended.
        assertTrue(engine.active.value.isEmpty())
    }

    @Test
    fun anAnswerWhoseOutcomeFailedEndsStopped() {
        turns += listOf(RelayEvent.Done(buildJsonObject { put("outcome", "failed"); put("summary", "No invoice found") }, "b"))
        val id = work(engine()).start("Download my last invoice", "", Over())
        // An outcome of "failed" maps to Stopped, and the summary is kept.
        assertEquals(TaskState.Stopped.key to "No invoice found", q.task(id).executeAsOne().let { it.state to it.summary })
    }

    @Test
    fun withoutModelsNoTaskStarts() {
        mode.value = Mode.NoToken
        // In NoToken mode, start returns an empty id, says why, and writes no row.
        assertEquals("", work(engine()).start("Book a table", "", Over()))
        assertEquals(listOf("Tasks need AlviTec's models"), said)
        assertTrue(q.tasksIn(TaskState.entries.map { it.key }).executeAsList().isEmpty())
    }

    @Test
    fun aQueuedTaskStartsOnceTheModeLetsIt() {
        turns += done("Booked")
        val engine = engine()
        // The row is inserted already queued, with the feature tag and a JSON input; the last two
        // numbers are passed as they are.
        q.insert("q1", "Book a table", null, Tasks.FEATURE.tag, "{\"goal\":\"Book a table\"}", TaskState.Queued.key, 1, 1)
        // publish makes the queued row appear in active with its waiting line.
        engine.publish()
        assertEquals("Waiting to start", engine.active.value.single().line)
        // Low-token mode lets no task start on its own.
        engine.handleMode(Mode.LowToken)
        assertEquals(TaskState.Queued, engine.state("q1"))
        engine.handleMode(Mode.Normal)
        // Back in Normal mode, the queued task runs at once and completes with the scripted
        // answer.
        assertEquals(TaskState.Done, engine.state("q1"))
        assertEquals("Booked", q.task("q1").executeAsOne().summary)
    }

    @Test
    fun aToolWaitsOnTheUsersChoiceWhichTheShelfShows() = runBlocking {
        // The relay never answers, so the task stays running while the choice is awaited.
        turns += null
        val engine = engine()
        val work = work(engine).apply { approval = { null } }
        val id = work.start("Sign in", "", Over(tab = "t1"))
        val scope = object : ToolScope {
            override fun getTabs() = listOf("t1")
            override fun getOwner() = id
            override fun opened(title: String) = Unit
            override fun doing(status: String) = Unit
        }
        // pick suspends until a choice is made; starting it Unconfined creates the need before the
        // shelf is read.
        val picked = async(Dispatchers.Unconfined) { work.needs.pick(scope, "Sign in as ann?", listOf("Sign in", "Not now")) }
        // The mapper's numeric and null arguments are passed as they are, and its line shows the
        // task's tab, a Working state and the pending question.
        val line = TaskLineMapper(work)(engine.active.value, 0, 0, 0, null).single()
        assertEquals(TaskLine(id, "t1", "Working", "Sign in as ann?"), line)
        val need = work.needs.open(id)!!
        assertEquals(listOf("Sign in", "Not now"), need.options)
        // "Not now" answers first, and the later "Sign in" is ignored.
        work.needs.choose(need.id, "Not now")
        // The first answer is final.
        work.needs.choose(need.id, "Sign in")
        assertEquals("Not now", picked.await())
        // Once answered, the task has no open need.
        assertEquals(null, work.needs.open(id))
    }

    @Test
    fun stopEndsARunningTaskWhichCanBeTriedAgain() {
        turns += null
        val engine = engine()
        val work = work(engine)
        val id = work.start("Book a table", "", Over(tab = "t1"))
        assertEquals(listOf(id), engine.active.value.map { it.id })
        assertEquals("t1", work.tab(id))
        // stop cancels the hanging run and marks the row Stopped.
        work.stop(id)
        assertEquals(TaskState.Stopped.key, q.task(id).executeAsOne().state)
        assertTrue(engine.active.value.isEmpty())
        // Trying again runs it from its start.
        turns += done("Booked")
        // retry suspends until the new run ends, and because the run starts over, the last request
        // carries no history.
        runBlocking { engine.retry(id) }
        assertEquals(TaskState.Done, engine.state(id))
        assertTrue(sent.last().history.isNullOrEmpty())
        // forget deletes the task's row.
        engine.forget(id)
        assertEquals(null, q.task(id).executeAsOneOrNull())
    }

    @Test
    fun aStoppedRunThatEndsAfterItsRetryLeavesTheRetryAlone() {
        // The first run's model call ends only once the gate opens; every later one never answers.
        val gate = CompletableDeferred<Unit>()
        var calls = 0
        val relay = ModelRelay {
            calls++
            val first = calls == 1
            // On cancellation, the first flow waits in a non-cancellable block for the gate, so
            // the stopped first run cannot end until the gate opens, after the retry has begun.
            flow<Any> { try { awaitCancellation() } finally { if (first) withContext(NonCancellable) { gate.await() } } }
        }
        val engine = Tasks(q, mode, relay, registry, CoroutineScope(Dispatchers.Unconfined))
        val work = work(engine)
        val id = work.start("Book a table", "", Over())
        work.stop(id)
        runBlocking { engine.retry(id) }
        // Opening the gate lets the old run end only now; its ending must not disturb the retry's
        // row or active entry.
        gate.complete(Unit)
        // The retry still runs, once.
        engine.launch(q.task(id).executeAsOne(), true)
        // One call comes from the stopped run and one from the retry.
        assertEquals(2, calls)
        assertEquals(listOf(id), engine.active.value.map { it.id })
    }

    @Test
    fun aTaskCutInsideACallGoesOnAfterARestartWithTheCallsOutcomeUnknown() {
        // A turn with a single act call, which never returns, so the task stays inside c1.
        turns += listOf(RelayEvent.ToolCall("c1", "act", JsonObject(emptyMap())), RelayEvent.Done(null, "b1"))
        val first = engine()
        val id = work(first).start("Book a table", "", Over())
        assertEquals(listOf("c1"), acted)
        // The app dies: the run ends with the row left as its journal stands.
        first.stop(id, true)
        val row = q.task(id).executeAsOne()
        assertEquals("c1", row.running)

        turns += done("Booked")
        val again = engine()
        // A second engine resumes the row; acted stays at one entry, so act is not run again, and
        // the request reports c1 as cut by the restart.
        again.launch(row, true)
        assertEquals(listOf("c1"), acted)
        val request = sent.last()
        assertEquals(listOf("b1"), request.history)
        assertTrue(request.results!!.single().output.jsonObject["error"].toString().contains("restarted"))
        // The resumed run reaches its answer and stores the summary.
        assertEquals("Booked", q.task(id).executeAsOne().summary)
    }
}
