/*
 * Checks how a vault search ranks its matches: items are sealed and inserted into an in-memory
 * database, then searched by text or by a word naming a kind.
 */
package com.alvitec.core.vault

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChoicesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val vault: Vault

    /**
     * The test key store is installed and unlocked, and the device is reported secure, before the
     * vault and its keystore keys are built.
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
     * Each item gets one unverified site and the same password; insert returns the id that the
     * search results are compared against.
     */
    private fun add(kind: Kind, title: String, user: String, site: String, tags: List<String> = emptyList()) = vault.insert(
        vault.sealed(Draft(kind, title, user, sites = listOf(ItemSite(site, "https://$site", false)), tags = tags, secrets = Secrets(password = "p"))),
    )

    @Test
    fun itemsRankByTitleThenSiteOrUserThenTagsAndAKindWordTakesTheKind() {
        val tagged = add(Kind.Login, "Forum", "ana", "forum.example", tags = listOf("mail"))
        val onSite = add(Kind.Login, "Work", "ana", "mail.example")
        val inTitle = add(Kind.Login, "Old Mail", "bo", "old.example")
        val first = add(Kind.Login, "Mailbox", "cy", "box.example")
        add(Kind.Note, "Shopping", "", "shop.example")

        // The query is trimmed and case-folded. Both title matches rank ahead of the site match,
        // which ranks ahead of the tag-only match, and Shopping matches nothing.
        assertEquals(listOf(first, inTitle, onSite, tagged), search(" MAIL ").map { it.id })
        // "notes" appears in no title or site, yet it returns the note.
        assertEquals(listOf("Shopping"), search("notes").map { it.title })
    }

    private fun search(query: String) = ChoicesKt.search(vault, query)
}
