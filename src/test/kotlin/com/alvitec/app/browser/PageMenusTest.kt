/*
 * A page's sign-in, menus and video saves from the start, signed in with the mic skipped, on the
 * WebView APK stand-in: the page's one frame answers the tab's bridge as page.js does.
 */
package com.alvitec.app.browser

import android.app.KeyguardManager
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.alvitec.app.MainActivity
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.wiring
import com.alvitec.core.backend.Credential
import com.alvitec.core.browser.Tab
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import com.alvitec.app.video.XVideos
import java.io.ByteArrayOutputStream
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test starts signed in with the mic prompt skipped and opens a page whose only frame is a
 * fake Frame. It then steps the app through until, which moves the screen's clock, the main looper
 * and real time together.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class PageMenusTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the wiring of the activity the rule currently holds.
     */
    private val wiring get() = compose.activity.wiring

    // What the page was asked, by op, with its arguments.
    private val asked = ArrayList<Pair<String, JsonObject>>()

    @Before
    fun signIn() {
        // Setting the credential directly takes the place of the sign-in screen; the mic prompt
        // shown next is then skipped.
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
    }

    /** The page's only frame: it lists [fields], leaves [silent] unanswered and answers every other call with an empty object. */
    private inner class Frame(val fields: String = """{"fields":[],"buttons":[]}""", val silent: String? = null) : JavaScriptReplyProxy() {
        /**
         * Set by open, or directly before the first report; send needs it to reach the tab's
         * bridge.
         */
        lateinit var tab: Tab

        override fun postMessage(message: String) {
            val m = Json.parseToJsonElement(message).jsonObject
            val op = m["op"]!!.jsonPrimitive.content
            // Every request is logged with its op and arguments, and a request without args is
            // logged with an empty object.
            asked += op to (m["args"] as? JsonObject ?: JsonObject(emptyMap()))
            // An op named silent gets no reply, so the app's call for it stays pending.
            if (op == silent) return
            val reply = if (op == "fields") fields else "{}"
            // The reply is the canned JSON with the request's id added. For example, a "fields"
            // call with id 3 gets the field list plus "id":3.
            send(JsonObject(Json.parseToJsonElement(reply).jsonObject + ("id" to m["id"]!!)).toString())
        }

        override fun postMessage(bytes: ByteArray) = Unit

        override fun executeJavaScript(script: String, receiver: androidx.webkit.WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) = Unit

        /** Sends a report of op [op] with [rest] as page.js does. */
        fun report(op: String, rest: String = "") = send("""{"id":0,"frame":"a","op":"$op"$rest}""")

        fun send(json: String) {
            // The tab's engine is cast to WebViewTab so the message enters that tab's own bridge
            // on the UI thread, always as a top-frame message.
            val page = tab.engine as WebViewTab
            compose.runOnUiThread { page.bridge.onPostMessage(page.view, WebMessageCompat(json), Uri.EMPTY, true, this) }
        }
    }

    /** Opens [url] by intent as the user's tab, its page being [frame]. */
    private fun open(url: String, frame: Frame): Tab {
        compose.runOnUiThread { compose.activity.handle(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        // The tab shown after handle is the one the intent opened, and hello then registers the
        // frame with its bridge.
        frame.tab = wiring.browser.shown.value!!
        frame.report("hello")
        return frame.tab
    }

    /** Lets the app's delays pass, on the screen's clock, the main looper's and the real one, until [what] holds. */
    private fun until(what: () -> Boolean) {
        // At most 400 rounds, so about 40 000 ms of fake time and at least 8 seconds of real time
        // pass before the final assertion fails. The real sleep gives threads off the main looper,
        // such as network fetches, time to finish.
        repeat(400) {
            if (what()) return
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    /** Flings the page bar up to the page's things sheet. */
    private fun things() {
        // Swipes 80 pixels up from the bar's centre over 40 ms; the sheet's "More" button
        // appearing shows that it opened.
        compose.onNodeWithText("news.example.com").performTouchInput { swipeUp(centerY, centerY - 80f, 40) }
        until { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * One form with a username field (id 1), a password field (id 2) and a button (id 5); the fill
     * and submit checks below use these ids.
     */
    private val loginForm = """{"url":"https://mail.example.com/login","fields":[
        {"id":1,"tag":"input","type":"email","autocomplete":"username","name":"login","form":0},
        {"id":2,"tag":"input","type":"password","autocomplete":"current-password","name":"pass","form":0}],
        "buttons":[{"id":5,"role":"button","name":"Sign in","form":0}]}"""

    @Test
    fun aSavedLoginSignsInFromTheLineAndANewLoginIsSaved() {
        shadowOf(compose.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        wiring.vault.insert(wiring.vault.sealed(Draft(
            Kind.Login, "Mail", "ana@example.com",
            sites = listOf(ItemSite("example.com", "https://mail.example.com", false)),
            secrets = Secrets(password = "hunter2"),
        )))
        val frame = Frame(loginForm)
        open("https://mail.example.com/login", frame)
        // The page's asks report is what brings up the sign-in offer for the stored login.
        frame.report("asks", ""","asks":["login"]""")
        compose.onNodeWithText("Sign in as ana@example.com").assertExists()
        compose.onNodeWithText("Sign in").performClick()
        until { asked.any { it.first == "submit" } }
        val fill = asked.first { it.first == "fill" }.second
        // The fill request pairs each form field's id with the stored username and password, in
        // field order.
        assertEquals("""[{"id":1,"value":"ana@example.com"},{"id":2,"value":"hunter2"}]""", fill["values"].toString())
        // The submit goes to the form's button, id 5.
        assertEquals("5", asked.first { it.first == "submit" }.second["id"]!!.jsonPrimitive.content)
        until { compose.onAllNodesWithText("Signed in as ana@example.com").fetchSemanticsNodes().isNotEmpty() }

        // A sign-up on the page saves its new login once the form is gone.
        frame.report("submitted", ""","url":"https://mail.example.com/join","username":"bo@example.com","passwords":["s3cret!"],"newPassword":true""")
        // An empty asks report tells the app that the form is gone, and only then is the submitted
        // login saved. The vault then holds both usernames.
        frame.report("asks", ""","asks":[]""")
        until { compose.onAllNodesWithText("Password saved").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("ana@example.com", "bo@example.com"), wiring.vault.items().map { it.username }.sorted())
    }

    @Test
    fun aStoppedSignInOffersARetryAndKeepsTheOfferAwayOnThePage() {
        shadowOf(compose.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        wiring.vault.insert(wiring.vault.sealed(Draft(
            Kind.Login, "Mail", "ana@example.com",
            sites = listOf(ItemSite("example.com", "https://mail.example.com", false)),
            secrets = Secrets(password = "hunter2"),
        )))
        // The frame never answers fill, so the sign-in stays running until it is stopped.
        val frame = Frame(loginForm, silent = "fill")
        open("https://mail.example.com/login", frame)
        frame.report("asks", ""","asks":["login"]""")
        compose.onNodeWithText("Sign in").performClick()
        until { compose.onAllNodesWithText("Stop").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Stop").performClick()
        // Right after Stop, the stopped line offers Retry.
        compose.onNodeWithText("Retry").assertExists()
        // Once the stopped line has gone, the offer stays away until the page changes.
        until { compose.onAllNodesWithText("Stopped signing in").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Sign in as ana@example.com").assertDoesNotExist()
    }

    @Test
    fun aLongPressOnALinkShowsItsMenuWhoseRowOpensIt() {
        val frame = Frame()
        open("https://news.example.com/", frame)
        // A press report that carries a link opens the link menu.
        frame.report("press", ""","link":"https://news.example.com/story"""")
        compose.onNodeWithText("Open in new tab").performClick()
        // Opening in a new tab adds a second tab and shows it.
        until { wiring.browser.tabs.value.size == 2 }
        assertEquals("https://news.example.com/story", wiring.browser.shown.value!!.state.value.url)
        // The menu has closed after its row ran.
        compose.onNodeWithText("Copy link").assertDoesNotExist()
    }

    @Test
    fun theThingsSheetPinsThePageAndItsEditorOpensATypedAddress() {
        open("https://news.example.com/a", Frame())
        things()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Add to home screen").performClick()
        // Exactly one shortcut is pinned, and its intent holds the page address and targets
        // MainActivity.
        val pinned = compose.activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("https://news.example.com/a", pinned.intent!!.dataString)
        assertEquals(MainActivity::class.java.name, pinned.intent!!.component!!.className)

        // The header opens the address editor; Go opens what was typed.
        things()
        // The only node with a long-click action is taken as the sheet's header, and a click on it
        // opens the address editor.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("news.example.org/b")
        // The IME action sends the typed address. The check below expects "news.example.org/b",
        // typed without a scheme, to open over https.
        compose.onNode(hasSetTextAction()).performImeAction()
        until { wiring.browser.tabs.value.size == 2 }
        assertEquals("https://news.example.org/b", wiring.browser.shown.value!!.state.value.url)
    }

    @Test
    fun aPrivateTabsVideoSaveEndsWithTheFileAndItsNoticeAndAStoppedOneEndsStopped() {
        val app = compose.activity.application
        // Granted so that the finished save can post its notice.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MockWebServer().use { server ->
            server.start()
            // Points video lookups at the mock server instead of the live service.
            XVideos.syndication = server.url("/").toString().trimEnd('/')
            val clip = server.url("/clip.mp4")
            // The post has one mp4 variant at the mock clip address. The expected file name "@ana
            // Launch day.mp4" is built from the post's screen name and text.
            val post = MockResponse.Builder().body("""{"text":"Launch day","user":{"screen_name":"ana"},"mediaDetails":[
                {"type":"video","video_info":{"variants":[{"content_type":"video/mp4","bitrate":900,"url":"$clip"}]}}]}""").build()
            // Queued in order: the post lookup is answered first, then the clip's bytes.
            server.enqueue(post)
            server.enqueue(MockResponse.Builder().body("mp4 bytes").build())
            // Android's media store keeps a video in Downloads; Robolectric's refuses it, so rows go
            // to a plain stand-in, and the first row's stream is kept here.
            Robolectric.setupContentProvider(Rows::class.java, MediaStore.AUTHORITY)
            val written = ByteArrayOutputStream()
            shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written)
            val frame = Frame()
            // Opened as a private tab directly, not by intent, so frame.tab is set here.
            compose.runOnUiThread { frame.tab = wiring.browser.openUser("https://x.com/ana/status/1234567890", private = true) }
            frame.report("hello")
            // A video played from a blob: address is pressed as streamed, with no file of its own.
            frame.report("press", ""","video":null,"streamed":true""")
            compose.onNodeWithText("Download video").performClick()
            // Waits until no save is still running, whether it ended saved or failed.
            until { wiring.videos.shown.value.none { it.running } }
            val run = wiring.videos.shown.value.single()
            // No failure, and the saved file has the expected name.
            assertEquals(null to "@ana Launch day.mp4", run.failure to run.saved?.name)
            assertEquals("mp4 bytes", written.toString())
            val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertEquals(listOf("Saved @ana Launch day.mp4"), notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })

            // A save stopped from its line ends stopped once its fetch ends, and no notice tells of it.
            server.enqueue(post)
            // One byte per second makes the 9 bytes of "mp4 bytes" take about 9 seconds, which
            // leaves time to press Stop while the fetch runs.
            server.enqueue(MockResponse.Builder().body("mp4 bytes").throttleBody(1, 1, TimeUnit.SECONDS).build())
            frame.report("press", ""","video":null,"streamed":true""")
            compose.onNodeWithText("Download video").performClick()
            until { compose.onAllNodesWithText("Stop").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Stop").performClick()
            until { wiring.videos.shown.value.last().done == null }
            val stopped = wiring.videos.shown.value.last()
            // The stopped run is marked stopped and has no failure.
            assertEquals(true to null, stopped.stopped to stopped.failure)
            compose.onNodeWithText("Stopped downloading the video").assertExists()
            // Still only the first save's notice: a stopped save posts none.
            assertEquals(listOf("Saved @ana Launch day.mp4"), notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        }
    }
}

/** Media store rows that are only counted. */
class Rows : ContentProvider() {
    /**
     * Counts inserts for the life of this provider instance.
     */
    private var rows = 0L

    override fun onCreate() = true

    /**
     * Each insert gets the next row id, so the first one is 1. That matches the address whose
     * output stream the test registered.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ++rows)

    /**
     * Updates and deletes report one row changed without storing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1

    /**
     * Queries find nothing, and no row has a type.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
}
