/*
 * Drives an Organize run over real vault items, with a relay double that answers with a fixed
 * VaultOutput. start sends the items to the relay, and the reply becomes a proposal reviewed in
 * three rounds: Duplicates, then Delete, then Names. Applying each round changes the vault and
 * moves the work on to the next round, and applying the last round ends the process. Applying
 * requires the vault's unlock window to be open, which the helper opens by setting its private
 * field. Merges of items with different passwords keep the bar disabled until a password is
 * chosen.
 */
package com.alvitec.core.trails

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.memory.Memory
import com.alvitec.core.modes.Mode
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.system.Settings
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemProposal
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.OutputMerge
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.VaultDelete
import com.alvitec.core.vault.VaultOutput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrganizeTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Assigned in init, after the key store and keyguard are set up.
     */
    private val vault: Vault
    private val processes = Processes(db)
    private val settings = Settings().also { it.db = db }
    /**
     * Every request the relay double receives, so a test can check that exactly one was made and
     * what feature it asked for.
     */
    private val sent = ArrayList<RelayRequest>()

    /** The model's double: merges the GitHub copy, names the bare site and offers the old item for deletion. */
    private val relay = ModelRelay { request ->
        sent += request
        // Maps each input item's title to the reference sent with it, so the reply can point at
        // items by the references Organize generated.
        val refs = request.input.jsonObject.getValue("items").jsonArray.associate {
            it.jsonObject.getValue("first").jsonObject.getValue("title").jsonPrimitive.content to
                it.jsonObject.getValue("second").jsonPrimitive.content
        }
        // One proposal for each round: a name for example.org, a merge of the copy into GitHub,
        // and a delete of Old.
        val output = VaultOutput(
            items = listOf(ItemProposal(refs.getValue("example.org"), title = "Example")),
            merges = listOf(OutputMerge("m1", refs.getValue("GitHub"), listOf(refs.getValue("GitHub copy")), "Saved twice")),
            deletes = listOf(VaultDelete(listOf(refs.getValue("Old")), "Unused")),
        )
        // The whole answer arrives as a single Done event.
        flowOf(RelayEvent.Done(WireJson.encodeToJsonElement(VaultOutput.serializer(), output), "b1"))
    }

    /**
     * Before the vault is built, the key store is installed and unlocked and the keyguard reports
     * a secure device.
     */
    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(db, KeystoreVaultKeys(context))
    }

    @After
    fun close() = driver.close()

    /**
     * Every item defaults to the password "same", so a merge needs no password choice unless a
     * test passes different ones.
     */
    private fun add(title: String, site: String, password: String = "same") = vault.insert(
        vault.sealed(Draft(Kind.Login, title, "ana", sites = listOf(ItemSite(site, "https://$site", false)), secrets = Secrets(password = password))),
    )

    /**
     * Tests pass a runBlocking scope, and runBlocking waits for its children, so the relay round
     * trip has finished by the time start's id comes back.
     */
    private fun organize(scope: kotlinx.coroutines.CoroutineScope) =
        Organize(processes, vault, null, Memory(db), settings, relay, MutableStateFlow(Mode.Normal), scope, { "t$it" }, { emptyList() })

    /** Opens the unlock window, as a confirmed fingerprint does. */
    private fun unlocked() {
        // Sets the vault's private until field to Long.MAX_VALUE, so the unlock window stays open
        // for the rest of the test.
        @Suppress("UNCHECKED_CAST")
        (Vault::class.java.getDeclaredField("until").apply { isAccessible = true }.get(vault) as MutableStateFlow<Long>).value = Long.MAX_VALUE
    }

    /**
     * Marks the id as applying and then calls doApply with the stored proposal and the given
     * round, which is what the applying set in the final asserts is checked against.
     */
    private fun Organize.apply(id: String, round: Round) = runBlocking {
        val w = work(id)!!
        applyingNow.update { it + id }
        doApply(id, w, w.proposal!!, round)
    }

    @Test
    fun reviewRoundsFromTheRelayAreAppliedToTheVault() {
        val kept = add("GitHub", "github.com")
        val copy = add("GitHub copy", "github.com")
        val bare = add("example.org", "example.org")
        val old = add("Old", "old.example")
        lateinit var organize: Organize
        val id = runBlocking {
            organize = organize(this)
            organize.start("")
        }
        assertEquals(Feature.PASSWORDS, sent.single().feature)
        // Each count comes from one list in the double's answer: one merge, one delete and one
        // name.
        assertEquals("Ready \u00b7 1 duplicate, 1 to delete, 1 name", organize.row()!!.state)
        val review = organize.review(id)!!
        assertEquals(Round.Duplicates, review.round)
        assertEquals("Merge 1 duplicate", review.bar.text)

        // The window must be open before any round is applied.
        unlocked()
        organize.apply(id, Round.Duplicates)
        // The merge removes the copy, so four items become three.
        assertEquals(setOf(kept, bare, old), vault.items().map { it.id }.toSet())
        assertEquals(Round.Delete, organize.work(id)!!.round)

        // An unchecked delete is kept and ignored from now on.
        organize.choose(id, OrganizeLambda1(organize, "delete:$old", false))
        organize.apply(id, Round.Delete)
        assertTrue(vault.item(old) != null && vault.item(old)!!.deletedAt == null)
        // The unchecked key is remembered in ignored(), so it is not offered again.
        assertTrue(organize.ignored().contains("delete:$old"))
        assertEquals(Round.Names, organize.work(id)!!.round)

        // The last round ends the run.
        organize.apply(id, Round.Names)
        assertEquals("Example", vault.item(bare)!!.title)
        // After the last round the process record is gone and nothing is left marked as applying.
        assertNull(processes.get(id))
        assertTrue(organize.applying.value.isEmpty())
        assertTrue(copy !in vault.items().map { it.id })
    }

    @Test
    fun aMergeOfDifferentPasswordsWaitsForTheChoiceAndKeepsTheChosenOne() {
        // Different passwords (old and newer), so the merge needs a choice.
        val kept = add("GitHub", "github.com", "old")
        val copy = add("GitHub copy", "github.com", "newer")
        add("example.org", "example.org")
        add("Old", "old.example")
        lateinit var organize: Organize
        val id = runBlocking { organize = organize(this); organize.start("") }
        // The key of the single merge, which the password choice below refers to.
        val key = organize.work(id)!!.proposal!!.merges.single().key
        // The bar can't apply while the choice is open.
        val waiting = organize.review(id)!!.bar
        assertEquals("1 needs a password choice", waiting.text)
        assertFalse(waiting.enabled)

        // Chooses the copy's password for the merge.
        organize.choose(id, OrganizePasswordLambda(organize, key, copy))
        unlocked()
        assertEquals("Merge 1 duplicate", organize.review(id)!!.bar.text)
        organize.apply(id, Round.Duplicates)
        // The kept item now holds the copy's password "newer", and the copy itself is removed.
        assertEquals("newer", vault.open(kept).password)
        assertTrue(copy !in vault.items().map { it.id })
    }
}
