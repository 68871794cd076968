/*
 * The ask sheet's requests as the app start wires them: an ask over a written page reads that
 * page's own text.
 */
package com.alvitec.app

import androidx.test.core.app.ApplicationProvider
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.request.Ask
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.WrittenFrom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class AskWiringTest {
    private val wiring = ApplicationProvider.getApplicationContext<AlviTecApp>().wiring

    @Test
    fun anAskOverAWrittenPageReadsThatPage() = runBlocking {
        val page = CustomPage("p1", "Kindle or Kobo", "Two readers", WrittenFrom.Web, emptyList(), emptyList(), emptyMap(), false, 1, 1, null, false)
        wiring.written.store.put(page, "<p>The Kobo reads EPUB files.</p>")
        val text = (wiring.asking.tags as Ask).looking.page(Over(written = "p1"))!!
        assertTrue(text.text, "The Kobo reads EPUB files." in text.text)
    }
}
