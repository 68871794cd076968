package com.alvitec.app.vault.provider

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.vault.ChoicesKt
import com.alvitec.core.vault.CustomField
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Slot
import com.alvitec.core.vault.Vault
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val vault: Vault

    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(AlviTecDb(driver) as AlviTecDbImpl, KeystoreVaultKeys(context))
    }

    @After
    fun close() = driver.close()

    private fun login(title: String, username: String, vararg sites: ItemSite, password: String? = "pw") =
        vault.insert(vault.sealed(Draft(Kind.Login, title, username, sites = sites.toList(), secrets = Secrets(password = password))))

    @Test
    fun anAppsLoginsComeFromItsLinkedSitesVerifiedFirst() {
        val app = "androidapp://com.example.bank"
        // An IP host stands as its own site, so OkHttp's public suffix list (an asset Robolectric
        // doesn't load) isn't read.
        val web = login("bank web", "ana", ItemSite("10.0.0.1", "https://10.0.0.1", false))
        val linked = login("Bank app", "ben", ItemSite(app, app, true))
        login("Other", "cy", ItemSite("example.org", "https://example.org", true))

        // The app's own logins first, then those of the sites the app is verified for, by title.
        assertEquals(listOf(linked, web), logins(vault, app, setOf("10.0.0.1")).map { it.id })
        // The owner of a site and username is matched without case and spaces.
        assertEquals(linked, owner(vault, app, " BEN ")!!.id)
    }

    @Test
    fun fieldsAreFilledOnlyByLoginsHoldingTheirValue() {
        val id = login("Mail", "", ItemSite("example.com", "https://example.com", true), password = null)
        val meta = vault.item(id)!!
        assertFalse(holds(meta, Slot.Password))
        assertFalse(holds(meta, Slot.Username))
        // An address kept in a custom field still fills an email field.
        val withMail = meta.copy(fields = listOf(CustomField("email", "ana@example.com")))
        assertTrue(holds(withMail, Slot.Email))
        // The vault search ranks a title prefix before a site match.
        login("Example shop", "dan", ItemSite("shop.net", "https://shop.net", false))
        assertEquals(listOf("Example shop", "Mail"), ChoicesKt.search(vault, " exam ").map { it.title })
    }
}
