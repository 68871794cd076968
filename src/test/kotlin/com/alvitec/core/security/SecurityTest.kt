/*
 * Tests Security's page verdicts with a fake relay that returns whatever answer holds and records
 * each request. check sends a page's SecurityData and turns the verdict into a Shield. With cache
 * = true, a failed verdict is stored for the site, and initial reports it later without asking the
 * relay again. A relay failure, or the NoToken mode, leaves the shield Clear and stores nothing,
 * and NoToken skips the relay call entirely.
 */
package com.alvitec.core.security

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.browser.FormInfo
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Mode
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.request.Index
import com.alvitec.core.vault.Vault
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    private val mode = MutableStateFlow<Mode>(Mode.Normal)
    /**
     * Every request the relay received, used to count calls.
     */
    private val asked = ArrayList<RelayRequest>()
    /**
     * A var so a test can swap in a failure before calling check; by default the relay answers
     * fail with a reason.
     */
    private var answer: RelayEvent = RelayEvent.Done(
        Json.parseToJsonElement("""{"verdict":"fail","reason":"The form sends your password to another site"}"""), "",
    )
    private val security: Security

    init {
        // Installs the test key store before the vault creates its keys.
        TestKeyStore.install()
        val relay = ModelRelay { request -> asked += request; flowOf(answer) as Flow<Any?> }
        security = Security(db, relay, Pages(db.pagesQueries, Index(db)), Vault(db, KeystoreVaultKeys(context)), mode)
    }

    @After
    fun close() = driver.close()

    /**
     * The page's form posts the user and password fields to a host other than the page's own.
     */
    private val page = SecurityData(
        "https://bank.example.net/login", "bank.example.net", "Sign in", listOf("password"),
        listOf(FormInfo("https://collect.example.org/p", listOf("user", "password"))), "Sign in to your bank", emptyList(),
    )

    @Test
    fun aFailedVerdictIsCachedForTheSite() = runBlocking {
        // Before any check, nothing is cached for the host.
        assertEquals(Shield.Clear, security.initial("bank.example.net"))
        val shield = security.check(page, cache = true)
        // The relay's reason is carried into the failed shield.
        assertEquals(Shield.Failed("The form sends your password to another site", false, false), shield)
        // initial now returns the cached failure for the host.
        assertEquals(shield, security.initial("bank.example.net"))
        // Only one relay call was made across check and both initial calls.
        assertEquals(1, asked.size)
    }

    @Test
    fun noVerdictWithoutTheRelayOrOffline() = runBlocking {
        // A retryable relay failure yields no verdict, so check returns Clear and nothing is
        // cached.
        answer = RelayEvent.Failed("http 503", true)
        assertEquals(Shield.Clear, security.check(page, cache = true))
        assertEquals(Shield.Clear, security.initial("bank.example.net"))
        mode.value = Mode.NoToken
        // With NoToken, check returns Clear without reaching the relay, so the count stays at one.
        assertEquals(Shield.Clear, security.check(page, cache = true))
        assertEquals(1, asked.size)
    }
}
