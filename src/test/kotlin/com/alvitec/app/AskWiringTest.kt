/*
 * The ask sheet's requests as the app start wires them: a request read through the relay starts a
 * task, writes a page or is kept in mind and reaches a later answer; typed words find a written
 * page and a setting in the index; and an ask over a written page reads that page's own text.
 */
package com.alvitec.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alvitec.core.backend.Credential
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Shown
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.WrittenFrom
import com.alvitec.core.sheet.Line
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test drives the app's own wiring under Robolectric, built by the test application, and
 * replaces only what it needs, such as the model relay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class AskWiringTest {
    private val wiring = ApplicationProvider.getApplicationContext<AlviTecApp>().wiring
    /**
     * A written page with id "p1" whose title holds "Kindle", so typing "kindle" can find it and
     * an ask over "p1" can read the text stored with it.
     */
    private val page = CustomPage("p1", "Kindle or Kobo", "Two readers", WrittenFrom.Web, emptyList(), emptyList(), emptyMap(), false, 1, 1, null, false)

    @Test
    fun aRequestBecomesATaskAPageOrAMemoryThatALaterAnswerKnows() = runBlocking {
        wiring.backend.current.value = Credential("token", "account")
        // One reading per ask request, taken in order: a task, a page to write, a memory, then an
        // answer.
        val readings = ArrayDeque(listOf("""{"act":"Task","title":"Last invoice"}""", """{"act":"Write"}""",
            """{"act":"Remember","remember":"I'm vegetarian"}""", """{"act":"Answer","lookIn":"Web"}"""))
        val sent = ArrayList<RelayRequest>()
        // The model's double: reads each request as the next reading, and answers with a reply.
        wiring.relay = ModelRelay { request ->
            sent += request
            // Only "ask" agent requests use up a reading; any other agent gets the fixed reply,
            // which is what the last answer shows.
            val output = if (request.agent == "ask") readings.removeFirst() else """{"reply":"A bean stew."}"""
            flowOf(RelayEvent.Done(Json.parseToJsonElement(output), "b"))
        }
        val ask = Parts(wiring).tags as Ask
        ask.start("Download my last invoice")
        // Joining waits for the request's job to finish, so each assertion sees its stored result.
        ask.job!!.join()
        // The query covers four task states, so the new task counts whichever one it has reached;
        // single() also proves exactly one task was made.
        assertEquals("Last invoice", wiring.db.tasksQueries.tasksIn(listOf("queued", "running", "done", "stopped")).executeAsList().single().title)
        ask.start("Compare budget e-readers")
        ask.job!!.join()
        // The written page takes the request's own words as its title.
        assertEquals(listOf("Compare budget e-readers"), wiring.written.writer.pages.value.map { it.title })
        ask.start("Remember I'm vegetarian")
        ask.job!!.join()
        assertEquals(listOf("I'm vegetarian"), wiring.memory.memories.value.map { it.text })
        ask.start("What should I cook tonight?")
        ask.job!!.join()
        assertEquals("A bean stew.", (ask.current.value!!.shown as Shown.Answer).text)
        // The final request carried the remembered text in its "memories" array, which is how the
        // later answer knows it.
        assertEquals("\"I'm vegetarian\"", sent.last().input.jsonObject.getValue("memories").jsonArray.single().toString())
    }

    @Test
    fun typedWordsFindAWrittenPageAndASetting() {
        wiring.written.store.put(page, null)
        // Idling the main looper lets work posted after the store write run before the sheet
        // searches.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = wiring.sheetPart.sheet
        sheet.open(keyboard = true)
        sheet.type("kindle")
        assertTrue(sheet.current.value.lines.any { it is Line.Written && it.id == "p1" })
        sheet.type("dark theme")
        // The second typing replaces the query, and the first Thing line is taken as the setting
        // it found.
        val setting = sheet.current.value.lines.filterIsInstance<Line.Thing>().first().match
        assertEquals("Theme" to "Settings · Material", setting.title to setting.meta)
    }

    @Test
    fun theAskLineSaysWhenTheRelayCantBeReached() {
        val sheet = wiring.sheetPart.sheet
        sheet.open(keyboard = true)
        wiring.modes.unreachable.value = true
        // The looper runs so the sheet sees the unreachable flag before the words are typed.
        shadowOf(Looper.getMainLooper()).idle()
        sheet.type("kindle")
        assertEquals("Can't reach Quillmark", sheet.current.value.lines.filterIsInstance<Line.Ask>().single().off)
    }

    @Test
    fun anAskOverAWrittenPageReadsThatPage() = runBlocking {
        wiring.written.store.put(page, "<p>The Kobo reads EPUB files.</p>")
        val text = (wiring.asking.tags as Ask).looking.page(Over(written = "p1"))!!
        // Only containment is checked, and the whole text becomes the failure message.
        assertTrue(text.text, "The Kobo reads EPUB files." in text.text)
    }
}
