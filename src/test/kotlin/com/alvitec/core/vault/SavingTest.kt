/*
 * Checks that Saving turns page submissions into vault logins. One test emits a username page and
 * a password page on Browser's sent flow, then waits for the saved notice. The other calls commit
 * directly for a password change. Vault, Security and Browser share one in-memory database, and
 * saving.start() runs before anything is emitted.
 */
package com.alvitec.core.vault

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.BrowserEngine
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.Submission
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
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavingTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Default runs work launched in this scope on background threads, so the test waits on flows
     * rather than on direct calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val vault: Vault
    private val browser: Browser
    private val filled = Filled()
    private val saving: Saving

    /**
     * The test key store is installed and unlocked, and the device is marked secure, before the
     * vault and the rest are built.
     */
    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(db, KeystoreVaultKeys(context))
        val pages = Pages(db.pagesQueries, Index(db))
        val relay = ModelRelay { error("no model is asked") }
        val engine = object : BrowserEngine {
            override fun create(spec: TabSpec, host: TabHost): WebViewTab = error("no engine is needed")
        }
        browser = Browser(engine, pages, Security(db, relay, pages, vault, MutableStateFlow<Mode>(Mode.Normal)), Settings().also { it.db = db }, scope)
        saving = Saving(browser, vault, filled, scope)
    }

    @After
    fun close() {
        scope.cancel()
        driver.close()
    }

    @Test
    fun aSignInSubmittedOnASiteIsSavedAndOffered() = runBlocking {
        // start() comes first; the emits below also wait for a subscriber on sent.
        saving.start()
        val tab = browser.add(Opener.User, "https://mail.example.com/login", private = false, show = false)
        // The 10-second timeout fails a run that never saves, and await below rethrows it.
        val notice = async { withTimeout(10_000) { saving.saved.first() } }
        // The username page and the password page of one sign-in, as the page reports them.
        browser.sent.subscriptionCount.first { it > 0 }
        // A shared flow with no subscriber drops what is emitted, hence the wait above. Both
        // submissions come from frame "a": the first has a username and no password, the second a
        // password and no username.
        browser.sent.tryEmit(tab to Submission("a", "https://mail.example.com/login", "ana", emptyList(), false))
        browser.sent.tryEmit(tab to Submission("a", "https://mail.example.com/password", null, listOf("hunter2"), false))

        val saved = notice.await()
        assertEquals(tab.id, saved.tab)
        assertNull(saved.problem)
        // The item is null-asserted, so a notice without an item fails here.
        val meta = vault.item(saved.item!!)!!
        // Named after the site, with the username from the page before and the site verified.
        assertEquals("Example", meta.title)
        assertEquals("ana", meta.username)
        assertEquals(setOf("example.com"), meta.verifiedSites)
        assertEquals("hunter2", vault.open(meta.id).password)
        // Typed passwords are masked from then on.
        assertEquals(setOf("hunter2"), filled.values.value)
    }

    @Test
    fun aChangeFormUpdatesTheLoginItReplaces() {
        // The existing login's site is already verified, and its password is the first one the
        // change form sends.
        val id = vault.insert(vault.sealed(Draft(
            Kind.Login, "Mail", "ana", sites = listOf(ItemSite("example.com", "https://example.com", true)),
            secrets = Secrets(password = "old-pass"),
        )))
        // [old, new, new]: the first is replaced by the second; the typed name finds the login.
        val sub = Submission("a", "https://example.com/settings", "Ana", listOf("old-pass", "new-pass", "new-pass"), true)
        // Name matching ignores case here: "Ana" finds the login stored as "ana".
        assertEquals(id, saving.commit("example.com", sub, null))
        assertEquals("new-pass", vault.open(id).password)
        // The change updates the login in place rather than adding a second one.
        assertEquals(1, vault.items().size)
        // Sending the same password again changes nothing, so nothing is offered.
        assertNull(saving.commit("example.com", sub.copy(passwords = listOf("new-pass")), null))
    }
}
