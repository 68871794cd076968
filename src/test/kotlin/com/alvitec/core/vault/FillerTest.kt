/*
 * Drives Filler.fillItem against a real Browser and a hand-built WebView tab whose page is a Frame
 * answering the bridge's JSON calls. The Frame returns the fixture fields when asked and records
 * every fill request in fills, so tests can check which values reached the page and for which
 * origin. Vault, Security and Pages share one in-memory database. The model relay fails if asked,
 * so a fill must be settled by field slots alone.
 */
package com.alvitec.core.vault

import android.app.KeyguardManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.BrowserEngine
import com.alvitec.app.browser.PageBridge
import com.alvitec.app.browser.PageView
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.Prompts
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabHost
import com.alvitec.core.browser.TabSpec
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.Filled
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.request.Index
import com.alvitec.core.security.Security
import com.alvitec.core.system.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FillerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Unconfined runs launched work at once on the calling thread, so bridge messages are handled
     * inside the test's own calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val mode = MutableStateFlow<Mode>(Mode.Normal)
    private val relay = ModelRelay { error("no model is asked when the slots settle the fields") }
    private val vault: Vault
    private val browser: Browser
    private val filled = Filled()
    private val filler: Filler
    private val webViews: WebViewEngine

    // What the page's frame was asked to fill.
    private val fills = ArrayList<JsonObject>()

    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(db, KeystoreVaultKeys(context))
        val pages = Pages(db.pagesQueries, Index(db))
        // The Browser's engine is never used, because tab() gives each tab its engine by hand.
        val engine = object : BrowserEngine {
            override fun create(spec: TabSpec, host: TabHost): WebViewTab = error("the test gives its tab an engine")
        }
        browser = Browser(engine, pages, Security(db, relay, pages, vault, mode), Settings().also { it.db = db }, scope)
        filler = Filler(browser, vault, relay, filled, mode)
        val apps = PhoneApps(context, context.packageManager, context.getSystemService(DomainVerificationManager::class.java)!!, lazy { emptySet<String>() })
        // apps and icons are set after construction and before any tab is built on this engine.
        webViews = WebViewEngine(context, Prompts(context)).also { it.apps = apps; it.icons = SiteIcons(context, scope) }
    }

    @After
    fun close() {
        scope.cancel()
        driver.close()
    }

    /** A sign-in page's only frame: it lists its fields and records what it is asked to fill. */
    private inner class Frame(val fields: String) : JavaScriptReplyProxy() {
        /**
         * Both are set by tab() before the first send; calling send earlier throws.
         */
        lateinit var bridge: PageBridge
        lateinit var view: PageView

        /**
         * Answers "fields" with the fixture, answers "fill" by recording its args and replying
         * with an empty object, and answers anything else with an empty object. A message lacking
         * op or id throws.
         */
        override fun postMessage(message: String) {
            val m = Json.parseToJsonElement(message).jsonObject
            val reply = when (m["op"]!!.jsonPrimitive.content) {
                "fields" -> fields
                "fill" -> "{}".also { fills += m["args"]!!.jsonObject }
                else -> "{}"
            }
            // The answer carries the call's id, as page.js adds it.
            send(JsonObject(Json.parseToJsonElement(reply).jsonObject + ("id" to m["id"]!!)).toString())
        }

        override fun postMessage(bytes: ByteArray) = Unit

        override fun executeJavaScript(script: String, receiver: androidx.webkit.WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) = Unit

        /**
         * Every reply arrives as a main-frame message with an empty origin URI.
         */
        fun send(json: String) = bridge.onPostMessage(view, WebMessageCompat(json), Uri.EMPTY, true, this)
    }

    /** A tab on [url] whose page is [frame], as the engine would build it. */
    private fun tab(url: String, frame: Frame): Tab {
        val tab = browser.add(Opener.User, url, private = false, show = false)
        // The page is assembled piece by piece: a view, an event flow with a 16-event buffer that
        // also serves as its events, and a bridge that emits into it and reports presses.
        val page = WebViewTab(TabSpec(Opener.User, tab.id, false, false), webViews)
        page.view = PageView(context)
        page.flow = MutableSharedFlow(extraBufferCapacity = 16)
        page.events = page.flow
        page.bridge = PageBridge(page.view, page::emit, page::pressed)
        tab.engine = page
        frame.bridge = page.bridge
        frame.view = page.view
        // Frame "a" says hello before the filler sends it any call.
        frame.send("""{"id":0,"frame":"a","op":"hello"}""")
        return tab
    }

    /**
     * Form 0 is a sign-in form with an email-type username field, a current-password field and two
     * buttons; a search field sits in a separate form 1.
     */
    private val signIn = """{"url":"https://mail.example.com/login","fields":[
        {"id":1,"tag":"input","type":"email","autocomplete":"username","name":"login","form":0},
        {"id":2,"tag":"input","type":"password","autocomplete":"current-password","name":"pass","form":0},
        {"id":3,"tag":"input","type":"search","name":"q","form":1}],
        "buttons":[{"id":4,"role":"button","name":"Forgot password?","form":0},{"id":5,"role":"button","name":"Sign in","form":0}]}"""

    /**
     * The site is example.com while the address is on the mail subdomain, and the site starts
     * unverified.
     */
    private fun login() = vault.insert(vault.sealed(Draft(
        Kind.Login, "Mail", "ana@example.com",
        sites = listOf(ItemSite("example.com", "https://mail.example.com", false)),
        secrets = Secrets(password = "hunter2"),
    )))

    @Test
    fun aChosenLoginFillsTheSignInFormAndMarksItsSiteVerified() = runBlocking {
        val id = login()
        val tab = tab("https://mail.example.com/login", Frame(signIn))

        // example.com is passed as the site the user approved, which lets the unverified login
        // fill this page.
        val result = filler.fillItem(tab, id, SecretSource { vault.open(it) }, "example.com", null, own = false)

        // The cast throws and fails the test if the fill was refused.
        result as FillResult.Done
        assertEquals(setOf(Slot.Username, Slot.Password), result.slots)
        // Field 3, the search field in form 1, is not filled.
        assertEquals(listOf(1, 2), result.fields)
        // The form's own sign-in button, not the forgot-password one.
        assertEquals("Sign in", result.submit!!.name)
        // The page got both values for its own origin; the search form was left alone.
        val asked = fills.single()
        assertEquals("https://mail.example.com", asked["origin"]!!.jsonPrimitive.content)
        // Values follow the order of the form's fields and carry the page's own field ids.
        assertEquals("""[{"id":1,"value":"ana@example.com"},{"id":2,"value":"hunter2"}]""", asked["values"].toString())
        // The password is masked from now on; the approved site is verified and the item used.
        assertTrue("hunter2" in filled.values.value)
        val meta = vault.item(id)!!
        assertTrue("example.com" in meta.verifiedSites)
        // used rises above zero once the login fills.
        assertTrue(meta.used > 0)
    }

    @Test
    fun aLoginIsNotFilledIntoAnotherSitesPage() = runBlocking {
        val id = login()
        // Only the fixture's url contains example.com, so the page now reports mail.example.org.
        val tab = tab("https://mail.example.org/login", Frame(signIn.replace("example.com", "example.org")))

        // No approved site is given and the login's only site is example.com, so the filler
        // refuses before asking the page to fill anything.
        val result = filler.fillItem(tab, id, SecretSource { vault.open(it) }, null, null, own = false)

        assertEquals(FillResult.Refused("Mail isn't verified here; open the site and tap it there once."), result)
        assertTrue(fills.isEmpty())
    }
}
