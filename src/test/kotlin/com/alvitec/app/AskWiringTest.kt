/*
 * The ask sheet's requests as the app start wires them: typed words find a written page and a
 * setting in the index, and an ask over a written page reads that page's own text.
 */
package com.alvitec.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.request.Ask
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.WrittenFrom
import com.alvitec.core.sheet.Line
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class AskWiringTest {
    private val wiring = ApplicationProvider.getApplicationContext<AlviTecApp>().wiring
    private val page = CustomPage("p1", "Kindle or Kobo", "Two readers", WrittenFrom.Web, emptyList(), emptyList(), emptyMap(), false, 1, 1, null, false)

    @Test
    fun typedWordsFindAWrittenPageAndASetting() {
        wiring.written.store.put(page, null)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = wiring.sheetPart.sheet
        sheet.open(keyboard = true)
        sheet.type("kindle")
        assertTrue(sheet.current.value.lines.any { it is Line.Written && it.id == "p1" })
        sheet.type("dark theme")
        val setting = sheet.current.value.lines.filterIsInstance<Line.Thing>().first().match
        assertEquals("Theme" to "Settings · Material", setting.title to setting.meta)
    }

    @Test
    fun anAskOverAWrittenPageReadsThatPage() = runBlocking {
        wiring.written.store.put(page, "<p>The Kobo reads EPUB files.</p>")
        val text = (wiring.asking.tags as Ask).looking.page(Over(written = "p1"))!!
        assertTrue(text.text, "The Kobo reads EPUB files." in text.text)
    }
}
