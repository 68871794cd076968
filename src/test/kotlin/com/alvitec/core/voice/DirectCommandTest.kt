/*
 * Direct commands found from heard phrases, through the wiring's direct-command step as heard
 * words reach it.
 */
package com.alvitec.core.voice

import com.alvitec.app.Commands
import com.alvitec.app.Parts
import com.alvitec.app.Records
import com.alvitec.app.Wiring
import com.alvitec.app.WiringLambda1
import com.alvitec.core.request.Command
import com.alvitec.core.request.CommandCall
import com.alvitec.core.request.PageRef
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.shell.Over
import com.alvitec.core.system.Settings
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test

class DirectCommandTest {
    private val ran = ArrayList<CommandCall>()
    private val shown = MutableStateFlow(false)

    // The step over a page on screen, with a scroll command that records its calls.
    private val direct = WiringLambda1(Wiring().apply {
        asking = Parts().apply {
            body = Records(7).apply {
                url = Settings().apply { directCommands = MutableStateFlow(true); directNotice = MutableStateFlow(false) }
                method = Commands(listOf({ listOf(Command("scroll", "Scrolls", false) { call: Any? -> ran += call as CommandCall }) }))
                headers = Sheet().also { it.shown = shown }
                body = { Over(tab = "t1", url = "https://news.example/", title = "News") }
                tags = MutableSharedFlow<Any>()
            }
        }
    }, 4)

    @Test
    fun heardPhraseRunsItsCommandPastFillerWords() {
        assertEquals(true, direct("Please, scroll down now!"))
        assertEquals(
            listOf(CommandCall("Scroll down", "down", null, PageRef("https://news.example/", "News", "t1"), listOf("Please, scroll down now!"))),
            ran,
        )
        // Other words, or any words while the sheet shows, are left to the ask.
        assertEquals(false, direct("scroll the news"))
        shown.value = true
        assertEquals(false, direct("scroll down"))
        assertEquals(1, ran.size)
    }
}
