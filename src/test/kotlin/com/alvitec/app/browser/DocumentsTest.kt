/*
 * Checks Documents.download against a local MockWebServer. An own download is fetched with the
 * given user agent and its body lands in the first Downloads row. Its saved result carries the
 * bare content type, and a 404 leaves that result null. Responses are served one per request in
 * the order they are queued, and each test's server is started before it and closed after it.
 */
package com.alvitec.app.browser

import android.content.ContentUris
import android.provider.MediaStore
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val server = MockWebServer()

    @Before fun start() = server.start()

    @After fun stop() = server.close()

    @Test
    fun anOwnDownloadIsWrittenIntoDownloads() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val written = ByteArrayOutputStream()
        // Robolectric numbers inserted rows from 1; the first row's stream is kept for the test.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written)
        // The Content-Type carries a parameter, and the check below expects only "application/pdf"
        // in the saved pair.
        server.enqueue(MockResponse.Builder().body("%PDF-1.4 hello").addHeader("Content-Type", "application/pdf; x=1").build())
        // Queued second, so it answers the second request, the /gone.pdf fetch.
        server.enqueue(MockResponse.Builder().code(404).build())
        val documents = Documents(app)

        val own = documents.download(server.url("/r.pdf").toString(), "agent", "report.pdf", null,
            CookieManager.getInstance(), "https://site.example/page", true) as Documents.Own
        // The await is bounded to 10 seconds, so a fetch that never ends fails the test instead of
        // hanging it.
        val saved = withTimeout(10_000) { own.saved.await() }
        assertEquals("report.pdf", own.name)
        assertEquals("application/pdf", saved?.second)
        assertEquals("%PDF-1.4 hello", written.toString())
        // takeRequest returns the earliest recorded request, which is the /r.pdf fetch.
        assertEquals("agent", server.takeRequest().headers["User-Agent"])

        // A failed fetch saves nothing.
        val failed = documents.download(server.url("/gone.pdf").toString(), "agent", "gone.pdf", null,
            CookieManager.getInstance(), null, true) as Documents.Own
        assertNull(withTimeout(10_000) { failed.saved.await() })
    }
}
