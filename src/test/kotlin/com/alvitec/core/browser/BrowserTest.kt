/*
 * The browse job through Browser and Tab (open, a document and its visit, go, popups and their
 * opener, close and restart, private session) and page translation through a relay double, with
 * the page's frames answering as page.js and translate.js do.
 */
package com.alvitec.core.browser

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.BrowserEngine
import com.alvitec.app.browser.Prompts
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.system.PhoneRegion
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.Index
import com.alvitec.core.security.Security
import com.alvitec.core.system.Settings
import com.alvitec.core.translate.Translator
import com.alvitec.core.translate.WishCondition
import com.alvitec.core.translate.Wishes
import com.alvitec.core.translate.translate
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A null name gives an in-memory database, fresh for each test instance but shared by every
     * Browser that instance builds.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Unconfined runs the browser's launched work at once in the calling thread, up to its first
     * suspension, so events emitted in a test take effect before the next assertion. SupervisorJob
     * stops one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val pages = Pages(db.pagesQueries, Index(db))
    private val settings = Settings().apply {
        db = this@BrowserTest.db
        // The provider is fixed so the search address asserted for typed words is known in
        // advance.
        searchProvider = MutableStateFlow(SearchProvider.DuckDuckGo)
    }
    private val security: Security
    /**
     * The real WebView engine is used, so loads are read back through Robolectric's shadow view as
     * lastLoadedUrl.
     */
    private val views = WebViewEngine(context, Prompts(context))

    /** Every engine the browser asked for, in order. */
    private val made = ArrayList<WebViewTab>()

    /** The engine as the app builds it, noting each tab it made. */
    private val engine = object : BrowserEngine {
        override fun create(spec: TabSpec, host: TabHost) = views.create(spec, host).also { made += it }
    }

    init {
        // The test keystore is installed before KeystoreVaultKeys is made for the vault. The relay
        // given to Security returns an empty flow.
        TestKeyStore.install()
        val relay = ModelRelay { emptyFlow<Any?>() }
        security = Security(db, relay, pages, Vault(db, KeystoreVaultKeys(context)), MutableStateFlow(Mode.Normal))
    }

    /**
     * Each call builds a new Browser over the same database, pages, settings and scope, and a
     * second call stands for a restart.
     */
    private fun browser() = Browser(engine, pages, security, settings, scope)

    @After
    fun close() {
        // The sleeps the browser schedules for hidden tabs end with the test.
        scope.cancel()
        driver.close()
    }

    @Test
    fun anOpenedAddressLoadsOverHttpsAndItsDocumentIsAVisit() {
        val browser = browser()
        val tab = browser.openUser("http://news.example.com/a")
        assertSame(tab, browser.shown.value)
        // The typed http address is loaded over https, and the tab's page row is stored as "live".
        assertEquals("https://news.example.com/a", shadowOf(made.single().view).lastLoadedUrl)
        assertEquals("live", db.pagesQueries.openPages().executeAsList().single().state)

        // The events stand in for what the WebView reports, and they update the tab state. The
        // title arrives after the document yet ends up on the stored visit.
        made.single().emit(EngineEvent.Document("https://news.example.com/a"))
        made.single().emit(EngineEvent.Title("Morning news"))
        made.single().emit(EngineEvent.History(canBack = true, canForward = false))
        assertEquals("https://news.example.com/a", tab.state.value.url)
        assertEquals("Morning news", tab.state.value.title)
        assertTrue(tab.canGoBack())
        assertEquals("Morning news", db.pagesQueries.latestVisit("https://news.example.com/a").executeAsOne().title)

        // Typed words go to the chosen search provider, a typed address to itself.
        browser.go(tab, "weather tomorrow")
        // The words are joined with "+" under q, and the same single engine is reused for both
        // loads.
        assertEquals("https://duckduckgo.com/?q=weather+tomorrow", shadowOf(made.single().view).lastLoadedUrl)
        browser.go(tab, "news.example.com/b")
        assertEquals("https://news.example.com/b", shadowOf(made.single().view).lastLoadedUrl)
    }

    @Test
    fun atMostFourTabsHoldAnEngineTheLeastRecentlyUsedIsSuspended() {
        val browser = browser()
        val tabs = (1..5).map { browser.openUser("https://t$it.example.com/") }
        // Opening a fifth tab takes the engine from the first, least recently used tab and
        // destroys that WebViewTab, leaving four with engines.
        assertEquals(4, tabs.count { it.engine != null })
        assertNull(tabs.first().engine)
        assertTrue(made.first().destroyed)
    }

    @Test
    fun aPopupGoesBackToTheTabThatOpenedIt() {
        val browser = browser()
        val opener = browser.openUser("https://a.example.com/")
        // popup returns the new engine made for the popup. The popup becomes the shown tab, with
        // openedBy set to the opener's id.
        val created = browser.popup(opener)
        assertSame(made.last(), created)
        val popup = browser.shown.value!!
        assertEquals(opener.id, popup.openedBy)

        // Going back closes the popup, so lookup by its id gives null, destroys its engine and
        // shows the opener again.
        assertTrue(browser.backToOpener(popup))
        assertSame(opener, browser.shown.value)
        assertNull(browser.tab(popup.id))
        assertTrue(made.last().destroyed)
        // The opener has no opener of its own to go back to.
        assertFalse(browser.backToOpener(opener))
    }

    @Test
    fun closingATabDestroysItsEngineAndRestartsKeepOnlyOpenTabs() {
        val browser = browser()
        val kept = browser.openUser("https://a.example.com/")
        val closed = browser.openUser("https://b.example.com/")
        browser.close(closed)
        assertEquals(listOf(kept), browser.tabs.value)
        // Closing the shown tab leaves nothing shown; the kept tab is not shown in its place.
        assertNull(browser.shown.value)
        assertTrue(made.last().destroyed)

        // A second Browser on the same database restores only the kept tab, with its URL but no
        // engine, and marks its row "suspended".
        val again = browser()
        val restored = again.tabs.value.single()
        assertEquals(kept.id, restored.id)
        assertEquals("https://a.example.com/", restored.state.value.url)
        assertNull(restored.engine)
        assertEquals("suspended", db.pagesQueries.openPages().executeAsList().single().state)
    }

    @Test
    fun aPrivateSessionLeavesNoPageAndReopensTabsAsPrivate() {
        val browser = browser()
        val normal = browser.openUser("https://a.example.com/")
        browser.privateOn.value = true
        // With private on, showing a normal tab gives a different, private Tab at the same URL,
        // whose engine spec is private.
        val shown = browser.show(normal)
        assertNotSame(normal, shown)
        assertTrue(shown.private)
        assertTrue(made.last().spec.private)
        assertEquals("https://a.example.com/", shown.state.value.url)

        made.last().emit(EngineEvent.Document("https://a.example.com/"))
        // The private copy adds no open-page row, and its document event writes no visit.
        assertEquals(listOf(normal.id), db.pagesQueries.openPages().executeAsList().map { it.id })
        assertNull(db.pagesQueries.latestVisit("https://a.example.com/").executeAsOneOrNull())
    }

    /** What the relay was asked for translation, and what a translating page was given back. */
    private val asked = ArrayList<RelayRequest>()
    /**
     * The args of each "tr.put" the page received, in order.
     */
    private val put = ArrayList<JsonObject>()

    /** A relay that translates every segment it is sent as "Good morning". */
    private val relay = ModelRelay { request ->
        asked += request
        // The reply is the same for any request: a Done whose output translates segment 0.
        flowOf(RelayEvent.Done(Json.parseToJsonElement("""{"translations":[{"id":0,"text":"Good morning"}]}"""), "")) as Flow<Any?>
    }

    /** Gives [view]'s page a top frame that answers each request with the fields [answer] gives. */
    private fun answering(view: WebViewTab, answer: (String, JsonObject) -> String) {
        // The fake frame parses each message it is sent, asks answer for the reply fields by op
        // and args, and posts back an object with the same id through the tab's bridge as if the
        // page had replied. Answers begin with a comma so they splice after the id. For example,
        // id 3 with "tr.take" comes back as {"id":3,"segments":[...]}, and an empty answer returns
        // the id alone.
        val bridge = view.bridge
        val frame = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                val m = Json.parseToJsonElement(message).jsonObject
                val fields = answer(m["op"]!!.jsonPrimitive.content, m["args"]!!.jsonObject)
                bridge.onPostMessage(bridge.view, WebMessageCompat("""{"id":${m["id"]}$fields}"""), Uri.EMPTY, true, this)
            }

            override fun postMessage(bytes: ByteArray) = Unit

            override fun executeJavaScript(script: String, receiver: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?) = Unit
        }
        // This "hello" from frame "top" is what registers the proxy as the page's top frame; until
        // then no request reaches answer.
        bridge.onPostMessage(bridge.view, WebMessageCompat("""{"id":0,"frame":"top","op":"hello"}"""), Uri.EMPTY, true, frame)
    }

    /** A Spanish page as translate.js answers: its language, one segment to take, and what is put back. */
    private fun spanishPage(view: WebViewTab) = answering(view) { op, args ->
        when (op) {
            "tr.language" -> ""","declared":"es","sample":"Buenos días a todos","blocks":[]"""
            "tr.take" -> ""","segments":[{"id":0,"group":0,"text":"Buenos días"}]"""
            "tr.put" -> "".also { put += args }
            else -> ""
        }
    }

    /**
     * Translation targets "en", from the last state flow. Wishes default to a fresh set on the
     * same database, and the trailing lambda does nothing.
     */
    private fun translator(browser: Browser, wishes: Wishes = Wishes(db, Index(db))) =
        Translator(browser, relay, MutableStateFlow(Mode.Normal), PhoneRegion(), wishes, scope, MutableStateFlow("en")) { }

    @Test
    fun aPageIsTranslatedThroughTheRelayAndPutBackIntoIt() {
        val browser = browser()
        val translator = translator(browser)
        val tab = browser.openUser("https://noticias.example.es/")
        spanishPage(made.single())

        // One request reaches the relay, tagged TRANSLATE, carrying the segment text and the
        // target "en". The page then gets back the asked ids, the translated texts by id and
        // failed false, and one batch is counted.
        assertTrue(translator.translate(tab, userStarted = true))
        assertEquals(Feature.TRANSLATE, asked.single().feature)
        assertEquals("Buenos días", asked.single().input.jsonObject["segments"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content)
        assertEquals("en", asked.single().input.jsonObject["to"]!!.jsonPrimitive.content)
        assertEquals("""{"asked":[0],"texts":{"0":"Good morning"},"failed":false}""", put.single().toString())
        assertEquals(1, translator.shown.value[tab.id]!!.batches)
        assertTrue(translator.translatedNow(tab))

        // Showing the original ends the session; the tab no longer counts as translated.
        translator.original(tab)
        assertFalse(translator.translatedNow(tab))
        assertNull(translator.shown.value[tab.id])
    }

    @Test
    fun aStandingWishTranslatesALoadedPageInItsLanguage() {
        val browser = browser()
        val wishes = Wishes(db, Index(db))
        val translator = translator(browser, wishes)
        val tab = browser.openUser("https://noticias.example.es/")
        spanishPage(made.single())
        // Adding a language wish gives it a readable title but does not call the relay by itself.
        wishes.translate(WishCondition.Language("es"), tab)
        assertEquals("Always translate Spanish pages", wishes.list.value.single().title)
        assertTrue(asked.isEmpty())

        // The page finishes loading: its declared language is detected and the wish applies.
        made.single().emit(EngineEvent.Document("https://noticias.example.es/"))
        // Progress 100 after the document is what starts language detection and the wish.
        made.single().emit(EngineEvent.Progress(100))
        // Detection runs off the main thread, so the batch is waited for.
        runBlocking { withTimeout(5_000) { while (translator.shown.value[tab.id]?.batches != 1) delay(20) } }
        assertEquals("es", translator.language(tab))
        // A translation started by a wish is sent with userStarted false.
        assertFalse(asked.single().userStarted)
    }

    @Test
    fun anAgentsLookKeepsItsRefsHidesSecretsAndActReportsOnlyChanges() {
        val browser = browser()
        val tools = BrowserTools(browser)
        val tab = browser.openUser("https://shop.example.com/")
        var email = "ann@example.com"
        // email is read each time the frame answers, so changing it later changes what the next
        // look sees.
        answering(made.single()) { op, _ ->
            if (op != "look") ""
            else ""","url":"https://shop.example.com/","nodes":[{"role":"heading","name":"Shop","level":1},""" +
                """{"role":"textbox","name":"Email","id":4,"value":"$email"},{"role":"textbox","name":"Password","id":5,"secret":true,"filled":true}]"""
        }
        made.single().emit(EngineEvent.Title("Shop"))

        // The heading prints as "# Shop", and the page's node ids 4 and 5 are replaced by refs e1
        // and e2 in order. The secret field shows "(filled)" with no value.
        val look = runBlocking { tools.look(tab.id) }
        assertEquals(
            "Tab ${tab.id}: Shop\nhttps://shop.example.com/\n# Shop\n[e1] textbox \"Email\" = \"ann@example.com\"\n[e2] textbox \"Password\" (filled)",
            look,
        )
        // The page changes one field; the next batch reports that line alone, under the same ref.
        email = "bob@example.com"
        // No actions are given, so done is 0, and look lists only the changed line: the new one
        // with "+", the old one with "-", both under e1, with unchanged lines left out.
        val acted = runBlocking { tools.act(tab.id, emptyList()) }
        assertEquals(0, acted.done)
        assertEquals(
            "Tab ${tab.id}: Shop\nhttps://shop.example.com/\n+ [e1] textbox \"Email\" = \"bob@example.com\"\n- [e1] textbox \"Email\" = \"ann@example.com\"",
            acted.look,
        )
    }
}
