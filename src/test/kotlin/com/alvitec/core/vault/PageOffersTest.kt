package com.alvitec.core.vault

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.TabState
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sign-in offer on a page and how the sign-in it led to is settled. */
@RunWith(RobolectricTestRunner::class)
class PageOffersTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val vault: Vault

    /**
     * The test key store is installed and unlocked, and the device is marked secure, before the
     * vault is built over an in-memory database.
     */
    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(AlviTecDb(driver) as AlviTecDbImpl, KeystoreVaultKeys(context))
    }

    @After
    fun close() = driver.close()

    /**
     * The sign-in page sits on a subdomain of the site the login is saved for.
     */
    private val login = "https://accounts.example.com/login"

    private fun save(site: String, verified: Boolean) = vault.insert(
        vault.sealed(
            Draft(Kind.Login, "Example", "ana@example.com",
                sites = listOf(ItemSite(site, "https://$site", verified)), secrets = Secrets(password = "pw")),
        ),
    )

    @Test
    fun aLoginPageIsOfferedTheSitesLoginAndTheSignInSettlesOnTheNextPage() {
        // The saved site starts unverified; only a successful settle below verifies it.
        val id = save("example.com", false)
        // A page that asks for no login gets no offer.
        assertNull(vault.offer(TabState(login)))
        // The tab title contains the username, so the offer is marked named; the accounts
        // subdomain matches the saved example.com.
        val offer = vault.offer(TabState(login, title = "Sign in · ana@example.com", asks = setOf(Ask.Login)))!!
        assertEquals(SignInLine.Offer(id, "ana@example.com", "example.com", named = true, viaService = false), offer)

        // Still on the form: the password is the suspect, and nothing is filed.
        val failed = vault.settle(offer, TabState(login, asks = setOf(Ask.Login)))!!
        // update is set and used stays 0 while the page still asks for a login.
        assertTrue(failed.update)
        assertEquals(0L, vault.item(id)!!.used)

        // Moving to a page that asks for nothing settles the sign-in as a success.
        val signedIn = vault.settle(offer, TabState("https://example.com/home"))!!
        assertEquals("Signed in as ana@example.com", signedIn.text)
        // Success verifies the saved site and marks the item used.
        assertTrue(vault.item(id)!!.sites.single { it.site == "example.com" }.verified)
        assertTrue(vault.item(id)!!.used > 0)
    }
}
