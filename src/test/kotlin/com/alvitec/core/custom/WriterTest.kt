/*
 * Drives Writer end to end against an in-memory database, a temporary file store and a stub
 * ModelRelay that records each request. The first test runs a web write order inside
 * coroutineScope, which waits for any child work started in that scope, then checks the request's
 * feature, the stored row, its HTML file and the writer's page list. The second test hands the
 * writer a relay whose flow throws, inside a supervisor scope that swallows the error, and waits
 * until the listed run shows no current step.
 */
package com.alvitec.core.custom

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.AlviTecApp
import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.custom.PictureFetcher
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.Index
import com.alvitec.core.shell.WriteOrder
import com.alvitec.core.shell.WrittenFrom
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class WriterTest {
    private val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, app, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    private val dir: File = Files.createTempDirectory("written").toFile()
    /**
     * The store keeps saved and held pages in separate directories and feeds an index with a
     * "custom" source.
     */
    private val store = CustomPages(db, driver, PageFiles(File(dir, "saved")), PageFiles(File(dir, "held")), Index(db).also { it.register("custom", {}) })
    /**
     * Every request the stub relay receives, so a test can check what the writer asked for.
     */
    private val sent = ArrayList<RelayRequest>()

    /** The page model's double: answers every turn with one written page. */
    private val relay = ModelRelay { request ->
        sent += request
        // The title has surrounding spaces and one source uses an ftp URL; the first test expects
        // the trimmed title and only the https source on the stored page.
        val page = """{"title":" Kindle or Kobo ","overview":"Two readers side by side","html":"<h1>Readers</h1>",""" +
            """"sources":[{"title":"Review","url":"https://review.example/"},{"title":"Bad","url":"ftp://x"}]}"""
        flowOf(RelayEvent.Done(Json.parseToJsonElement(page), "b1"))
    }

    @After
    fun close() = driver.close()

    /**
     * Most arguments are empty flows, no-op lambdas or fresh helpers; the stored page's writtenAt
     * is expected to be 42, which only the { 42L } argument supplies.
     */
    private fun writer(scope: CoroutineScope, relay: ModelRelay = this.relay) = Writer(
        relay, QaQueueDb(), PictureFetcher(), PhoneWhereabouts(app, scope), store, { emptyList() }, { emptyList() }, {},
        MutableStateFlow(Mode.Normal), { "n1" }, { "noon" }, { 42L }, MutableStateFlow(emptyList()), MutableStateFlow(emptyMap()),
        MutableStateFlow(emptyMap()), TaskNotices(app), MutableStateFlow(emptyMap()), MutableStateFlow(emptySet()),
        MutableStateFlow(emptyMap()), Semaphore(3), scope,
    )

    @Test
    fun aWebOrderIsWrittenFromTheModelsAnswerAndSaved() = runBlocking {
        val order = WriteOrder().apply { words = "Compare Kindle and Kobo"; title = words; from = WrittenFrom.Web; tabs = emptyList<String>() }
        lateinit var writer: Writer
        // coroutineScope returns only once every child launched in it has finished, so the
        // assertions see the finished write.
        coroutineScope { writer = writer(this).also { it.write(order, "p1") } }

        assertEquals(Feature.RESEARCH, sent.single().feature)
        assertNull(writer.failure("p1"))
        val page = store.get("p1")!!
        assertEquals("Kindle or Kobo" to 42L, page.title to page.writtenAt)
        assertEquals(listOf("https://review.example/"), page.sources.map { it.url })
        // The HTML comes back from the files that filesOf returns for that id.
        assertEquals("<h1>Readers</h1>", store.filesOf("p1").read("p1"))
        assertEquals(listOf("Kindle or Kobo"), writer.pages.value.map { it.title })
    }

    @Test
    fun aWriteWhoseModelFailsEndsItsRun() = runBlocking {
        val order = WriteOrder().apply { words = "Compare Kindle and Kobo"; title = words; from = WrittenFrom.Web; tabs = emptyList<String>() }
        // SupervisorJob keeps the thrown IOException from cancelling the scope, and the empty
        // handler keeps it from reaching the default handler.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })
        val writer = writer(scope, ModelRelay { flow<RelayEvent> { throw IOException("reset") } })
        writer.write(order, "p1")
        // Passes once the single listed page has doing == null; if the failed run never ends, the
        // timeout fails the test after 10 seconds.
        withTimeout(10.seconds) { writer.pages.first { pages -> pages.single().doing == null } }
        scope.cancel()
    }
}
