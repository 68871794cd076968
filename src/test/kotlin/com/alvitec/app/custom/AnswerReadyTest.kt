/*
 * A written page that finishes while the app is not in front: the start's writer, over a relay at
 * a local server, saves the page and posts its "Answer ready" notice.
 */
package com.alvitec.app.custom

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.core.backend.Credential
import com.alvitec.core.shell.WriteOrder
import com.alvitec.core.shell.WrittenFrom
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app with its backend at the local server. */
class LocalBackendApp : TestAlviTecApp() {
    override fun onCreate() {
        getSharedPreferences("backend", 0).edit().putString("base", AnswerReadyTest.server.url("/").toString().trimEnd('/')).commit()
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalBackendApp::class)
class AnswerReadyTest {
    companion object {
        // The server lives as long as the test JVM: the app's own requests may still hold a
        // connection when the test ends, and closing it then waits on them and can give up.
        val server = MockWebServer().apply { start() }
    }

    @Test
    fun aPageWrittenInTheBackgroundPostsItsNotice() {
        val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.wiring.backend.current.value = Credential("token", "account")
        val page = """{"title":"Budget e-readers","overview":"Three under 100 dollars","html":"<p>Kobo Clara</p>"}"""
        // The relay answers with the written page; the account's month is not served.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.url.encodedPath != "/api/relay") MockResponse(404) else
                MockResponse.Builder().setHeader("Content-Type", "text/event-stream").body("event: done\ndata: {\"output\":$page,\"blob\":\"b\"}\n\n").build()
        }
        val order = WriteOrder().apply { words = "Compare budget e-readers"; title = words; from = WrittenFrom.Web; tabs = emptyList<String>() }
        app.wiring.written.writer.write(order, "p1")
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (notices.getNotification("done", "p1".hashCode()) != null) break
            Thread.sleep(50)
        }
        val notice = notices.getNotification("done", "p1".hashCode())
        assertEquals("Budget e-readers", shadowOf(notice).contentTitle)
    }
}
