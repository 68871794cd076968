/*
 * Drives Vault end to end over a fresh in-memory SQLite database (the driver gets a null name).
 * The test key store is unlocked and the shadowed keyguard reports a secure device before the
 * Vault is built. Items go in through insert(sealed(draft)) and come back through items, item and
 * open. Tests flip TestKeyStore.locked and the keyguard shadow to reach the locked and
 * no-screen-lock paths, and use db.vaultQueries directly to read raw rows or backdate deletions.
 * Other tests pass the same vault through the Bitwarden export, Handles, VaultForms, AppLogins and
 * OwnIdentity.
 */
package com.alvitec.core.vault

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.ui.VaultForms
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A null database name gives an in-memory SQLite database, and JUnit builds a new instance for
     * each test, so every test starts with an empty vault.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    /**
     * The tests use db.vaultQueries to inspect stored rows and to rewrite deletion times;
     * AppLogins also receives this db.
     */
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    private val vault: Vault

    /**
     * Runs after the field initialisers above and before any test. The key store and a secure
     * keyguard must be in place first, because sealing without a screen lock throws NoScreenLock,
     * as the first test shows.
     */
    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(db, KeystoreVaultKeys(context))
    }

    @After
    fun close() {
        // TestKeyStore keeps locked on a shared object, so it is reset here in case a test ended
        // while locked; closing the driver drops the in-memory database.
        TestKeyStore.locked = false
        driver.close()
    }

    /**
     * Seals and inserts a Login titled "Mail" for "ana" and returns its id; several tests check
     * for the default password "hunter2".
     */
    private fun add(password: String = "hunter2", totp: String? = null) = vault.insert(
        vault.sealed(Draft(Kind.Login, "Mail", "ana", secrets = Secrets(password = password, totp = totp))),
    )

    @Test
    fun itemIsSealedStoredListedAndOpenedAgainButNotWhileLocked() {
        val id = add(totp = "otpauth://totp/mail?secret=MZXW6YTBOI")
        val listed = vault.items().single()
        assertEquals(id, listed.id)
        // The has set follows which secrets are filled: password and totp here give exactly
        // Password and Totp.
        assertEquals(setOf(Holds.Password, Holds.Totp), listed.has)
        // The payload is sealed, so the password is nowhere in the row.
        assertFalse(db.vaultQueries.item(id).executeAsOne().payload.decodeToString().contains("hunter2"))
        assertEquals("hunter2", vault.open(id).password)
        assertTrue(vault.samePassword(id, "hunter2"))
        // The listed tag equals totpTag of the bare secret from the otpauth URI, so the test
        // expects the tag to depend on the secret rather than on the whole URI.
        assertEquals(vault.totpTag("MZXW6YTBOI"), listed.totpTag)

        // With the key store locked, open throws VaultLocked and unlocked() reports false.
        TestKeyStore.locked = true
        try {
            vault.open(id)
            fail("opened while locked")
        } catch (e: VaultLocked) {
            assertFalse(vault.unlocked())
        }
        // Sealing and tags need no unlock: a change is queued, then folded in at the next open.
        vault.change(id, Change(password = "newer"))
        TestKeyStore.locked = false
        // This open folds in the change queued while locked: "newer" becomes the password,
        // "hunter2" moves into history, and the pending rows for the item are gone afterwards.
        val opened = vault.open(id)
        assertEquals("newer", opened.password)
        assertEquals("hunter2", opened.history.single().password)
        assertTrue(db.vaultQueries.pending(id).executeAsList().isEmpty())

        // Without a screen lock nothing new is sealed.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        try {
            add()
            fail("sealed without a screen lock")
        } catch (e: NoScreenLock) {
            // The failed seal stored nothing, so the count stays at the single earlier item.
            assertEquals(1, vault.items().size)
        }
    }

    @Test
    fun editKeepsTheOldPasswordAndMoveFilesTheItemInAGroup() {
        val id = add()
        val app = ItemSite("androidapp://com.example.mail", "androidapp://com.example.mail", false)
        // The site is verified before the edit while the draft carries it unverified, and the
        // check further down expects it to come out verified.
        vault.verify(id, app.site, app.url)
        // The duplicated "mail" tag is stored once, and with notes set and no totp, has becomes
        // Password plus Notes.
        vault.edit(id, Draft(Kind.Login, "Mail", "ana.ruiz", tags = listOf("mail", "mail"), sites = listOf(app),
            secrets = Secrets(password = "s3cret", notes = "desk")))
        val secrets = vault.open(id)
        assertEquals("s3cret", secrets.password)
        // History holds the replaced password only.
        assertEquals(listOf("hunter2"), secrets.history.map { it.password })
        assertEquals("ana.ruiz", vault.item(id)!!.username)
        assertEquals(setOf(Holds.Password, Holds.Notes), vault.item(id)!!.has)
        // The draft's tags and sites replace the old ones, and a site verified before stays so.
        assertEquals(listOf("mail"), vault.item(id)!!.tags)
        assertEquals(listOf(app.copy(verified = true)), vault.item(id)!!.sites)

        vault.setGroup(id, "Work")
        assertEquals("Work", vault.items().single().group)
        // A blank group name clears the group to null rather than storing the space.
        vault.setGroup(id, " ")
        assertNull(vault.item(id)!!.group)
    }

    @Test
    fun trashedItemsArePurgedAfterThirtyDays() {
        val old = add()
        val recent = add()
        vault.delete(old)
        vault.delete(recent)
        assertTrue(vault.items().isEmpty())
        assertEquals(setOf(old, recent), vault.trash().map { it.id }.toSet())

        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 86_400_000L
        // Backdating to 31 and 29 days puts the two items on either side of the 30-day cut: only
        // the recent one stays in trash, and saved(old) is false because the old item is gone.
        db.vaultQueries.setDeleted(System.currentTimeMillis() - 31 * day, old)
        db.vaultQueries.setDeleted(System.currentTimeMillis() - 29 * day, recent)
        assertEquals(listOf(recent), vault.trash().map { it.id })
        assertFalse(vault.saved(old))
    }

    @Test
    fun passwordExportComesBackThroughTheImport() {
        val id = vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", group = "Work",
            secrets = Secrets(password = "hunter2", history = listOf(OldPassword(1_700_000_000_000, "old"))))))
        // Bitwarden gets the vault through its field after construction; export is suspending, so
        // it runs in runBlocking.
        val bitwarden = Bitwarden().also { it.vault = vault }
        val text = kotlinx.coroutines.runBlocking { bitwarden.export("pass phrase") }!!
        assertFalse(text.contains("hunter2"))
        val file = bwJson.decodeFromString(BwFile.serializer(), text)
        // The key comes from the pass phrase plus the salt and PBKDF2 iteration count stored in
        // the outer file, and it decrypts the data field into an inner BwFile.
        val key = bitwarden.bw.key("pass phrase", file.salt!!, BwKdf.Pbkdf2(file.kdfIterations!!))
        val plain = bwJson.decodeFromString(BwFile.serializer(), bitwarden.bw.decrypt(key, file.data!!)!!.decodeToString())
        val draft = (bitwarden.items(plain) as BitwardenRead.Items).drafts.single()
        // The read-back draft must match the original, including created, with passwordSince taken
        // from the time of the history entry.
        assertEquals(Draft(Kind.Login, "Mail", "ana", group = "Work", secrets = vault.open(id),
            created = vault.item(id)!!.created, passwordSince = 1_700_000_000_000), draft)
    }

    @Test
    fun totpHandleGivesTheCurrentCode() {
        // Handles.value takes the secrets as an argument, so these test secrets stand apart from
        // the item's stored ones; 59,000 ms is 59 seconds.
        val meta = vault.item(add())!!
        val secrets = Secrets(totp = "otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8")
        // RFC 6238's first SHA-1 vector.
        assertEquals("94287082", Handles.value(meta, secrets, "totp", 59_000))
        // An unreadable secret gives null instead of throwing.
        assertNull(Handles.value(meta, Secrets(totp = "not base32!"), "totp", 59_000))
    }

    @Test
    fun aCardsExpiryTypedWithSpacesKeepsItsYearAndFillsWithAZero() {
        val secrets = VaultForms.draft(Kind.Card, mapOf("expiry" to "3 / 2029"), null, null, null, null).secrets
        // "3 / 2029" is split around the slash with spaces dropped, giving month "3" and year
        // "2029".
        assertEquals("3" to "2029", secrets.card!!.expMonth to secrets.card!!.expYear)
        val meta = vault.item(add())!!
        // The expiry handle pads the month to two digits and keeps the last two digits of the
        // year: "3" and "2029" give "03/29".
        assertEquals("03/29", Handles.value(meta, secrets, "card.expiry", 0))
        assertEquals("03", Handles.value(meta, secrets, "card.expMonth", 0))
    }

    @Test
    fun aLoginSavedFromItsFormUnchangedKeepsEachSitesFullAddress() {
        // The site key ("google.co.uk") differs from the full URL, and the form round trip must
        // keep both.
        val site = ItemSite("google.co.uk", "https://mail.google.co.uk/inbox", false)
        val id = vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", sites = listOf(site), secrets = Secrets(password = "a"))))
        val item = vault.item(id)!!
        val secrets = vault.open(id)
        // Each form field is reduced to id → value and fed back unchanged, as a save with no edits
        // would be.
        val values = VaultForms.form(Kind.Login, item, secrets).associate { it.id to it.value }
        assertEquals(listOf(site), VaultForms.draft(Kind.Login, values, item, secrets, null, null).sites)
    }

    @Test
    fun appLoginsFileTheLoginsTheModelPicksUnderTheAppOnce() {
        add()
        add()
        // Every request that reaches the relay is recorded here, so the count at the end shows how
        // often the model was asked.
        val asked = ArrayList<com.alvitec.core.relay.RelayRequest>()
        // The model answers with the first login and an id it made up.
        val relay = com.alvitec.core.relay.ModelRelay { request ->
            asked += request
            kotlinx.coroutines.flow.flowOf(com.alvitec.core.relay.RelayEvent.Done(
                kotlinx.serialization.json.Json.parseToJsonElement("""{"logins": ["i1", "i9"]}"""), "b"))
        }
        // Starts in Normal; switching to LowToken later must stop all model calls.
        val mode = kotlinx.coroutines.flow.MutableStateFlow(com.alvitec.core.modes.Mode.Normal)
        val logins = AppLogins(vault, relay, db, mode) { true }
        val linked = kotlinx.coroutines.runBlocking { logins.link("com.example.mail", "Mail") }
        val first = vault.items().first().id
        // Only the first item is linked; the made-up "i9" matches nothing and is dropped.
        assertEquals(listOf(first), linked)
        assertEquals(listOf("androidapp://com.example.mail"), vault.item(first)!!.sites.map { it.site })
        // Nothing changed since, so the model isn't asked again; saver mode asks nothing at all.
        assertTrue(kotlinx.coroutines.runBlocking { logins.link("com.example.mail", "Mail") }.isEmpty())
        mode.value = com.alvitec.core.modes.Mode.LowToken
        assertTrue(kotlinx.coroutines.runBlocking { logins.link("com.example.other", "Other") }.isEmpty())
        assertEquals(1, asked.size)
    }

    @Test
    fun theEmailTwoLoginsShareBecomesTheOwnIdentity() {
        // Two usernames differ only in case and a trailing space, one is another email, and one is
        // no email at all; the shared one is expected back lowercased and trimmed.
        for (name in listOf("Ana@Mail.example", "ana@mail.example ", "bo@mail.example", "ana")) {
            vault.insert(vault.sealed(Draft(Kind.Login, "Site", name, secrets = Secrets(password = "p"))))
        }
        val email = OwnIdentity.email(vault.items())!!
        assertEquals("ana@mail.example", email)
        // make stores an identity item whose id own() then reports, and deleting that item makes
        // own() null again.
        val id = OwnIdentity.make(vault, email)
        assertEquals(id, vault.own())
        assertEquals(email, vault.open(id).identity!!.email)
        vault.delete(id)
        assertNull(vault.own())
    }
}
