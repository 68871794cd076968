/*
 * Runs an organize pass over a real vault with a scripted model relay, draws its review in
 * OrganizeScreen, then drives the review's calls directly on Organize. The relay answers with a
 * single delete for the item titled Old, so the review opens on the delete round holding one row.
 * The test unchecks that row, rechecks the whole round through merge, and ends without applying,
 * reading the review and the vault after each step. The vault, the processes store and the run
 * share one in-memory database.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.alvitec.app.ui.screens.OrganizeScreen
import com.alvitec.app.ui.screens.OrganizeState
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.backend.WireJson
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.memory.Memory
import com.alvitec.core.modes.Mode
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayEvent
import com.alvitec.core.system.Settings
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.Processes
import com.alvitec.core.vault.DeleteGroup
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Vault
import com.alvitec.core.vault.VaultDelete
import com.alvitec.core.vault.VaultOutput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The organize pane draws a review, and its calls, as LiveOrganize hands them to the review, reach the run. */
@RunWith(RobolectricTestRunner::class)
class LiveOrganizeCallsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A null name gives an in-memory database, closed after each test.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, context, null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    /**
     * Assigned in init because the test key store must be installed, unlocked and the device
     * marked secure before KeystoreVaultKeys is built.
     */
    private val vault: Vault
    private val processes = Processes(db)

    /** The model's double: offers the item titled Old for deletion. */
    private val relay = ModelRelay { request ->
        val old = request.input.jsonObject.getValue("items").jsonArray.first {
            it.jsonObject.getValue("first").jsonObject.getValue("title").jsonPrimitive.content == "Old"
        }.jsonObject.getValue("second").jsonPrimitive.content
        // One delete group holding only that id, given the reason "Unused".
        val output = VaultOutput(deletes = listOf(VaultDelete(listOf(old), "Unused")))
        flowOf(RelayEvent.Done(WireJson.encodeToJsonElement(VaultOutput.serializer(), output), "b1"))
    }

    /**
     * The order matters: the key store is installed and unlocked and the keyguard reports a secure
     * device before the vault is made.
     */
    init {
        TestKeyStore.install()
        TestKeyStore.locked = false
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        vault = Vault(db, KeystoreVaultKeys(context))
    }

    @After
    fun close() = driver.close()

    @Test
    fun checksRoundsAndEndingReachTheRun() {
        vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", sites = listOf(ItemSite("mail.example", "https://mail.example", false)), secrets = Secrets(password = "a"))))
        val old = vault.insert(vault.sealed(Draft(Kind.Login, "Old", "ana", sites = listOf(ItemSite("old.example", "https://old.example", false)), secrets = Secrets(password = "b"))))
        lateinit var organize: Organize
        // The runBlocking scope is handed to Organize as its scope, and start returns the run's
        // id, which every later call uses.
        val id = runBlocking {
            organize = Organize(processes, vault, null, Memory(db), Settings().also { it.db = db }, relay, MutableStateFlow(Mode.Normal), this, { "t$it" }, { emptyList() })
            organize.start("")
        }
        // The single scripted delete puts the review on Round.Delete; the !! fails the test if the
        // run has no review.
        assertEquals(Round.Delete, organize.review(id)!!.round)
        // The pane draws the round's rows.
        val shown = OrganizeState().apply { review = organize.review(id); this.shown = SnapshotStateMap<String, String>(); appIcons = emptyMap<String, Any>() }
        // The app's manifest has no bare ComponentActivity, so one is registered before it is
        // launched to host the screen.
        shadowOf(context.packageManager).addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName })
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { OrganizeScreen(shown, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, { _, _ -> }, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}) }
        }
        // The delete row shows the item's title.
        compose.onNodeWithText("Old").assertExists()
        // Unchecking the row through its check keeps the item.
        organize.accept(id, "delete:$old", false)
        val row = (organize.review(id)!!.deletes.single() as DeleteGroup).items.single()
        assertFalse(row.on)
        // The whole round checked again through its header.
        organize.merge(id, Round.Delete, true)
        assertTrue((organize.review(id)!!.deletes.single() as DeleteGroup).items.single().on)
        // Ending without applying ends the run and leaves the vault as it was.
        organize.reconcile(id)
        assertNull(organize.current())
        assertEquals(2, vault.items().size)
    }
}
