/*
 * The password list as the app's wiring runs it: after a reinstall the vault keys mark the old
 * sign-in copy as lost, and the list asks once whether to import it; Import clears the mark and
 * hands on to the import flow. The edit form's app chips are read as "Remove" and the app, and a
 * tap unlinks the app; the password's eye shows it.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class LivePasswordsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aLostCopyIsOfferedOnceForImport() {
        TestKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
        val wiring = app.wiring
        val prefs = wiring.vaultKeys.prefs
        prefs.edit().putBoolean("lost", true).commit()
        var imports = 0
        // The app's manifest has no bare ComponentActivity; the list is hosted in one here.
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { LivePasswords(wiring, "list", {}, { _, _ -> }, { imports++ }, {}, {}, true, null) }
        }
        compose.onNodeWithText("Older passwords can't be opened").assertExists()
        // The mark is taken when the list first shows, so the question never comes back.
        assertFalse(prefs.getBoolean("lost", false))
        compose.onNode(hasText("Import") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Older passwords can't be opened").assertDoesNotExist()
        assertEquals(1, imports)
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun anAppChipUnlinksItsAppAndTheEyeShowsThePassword() {
        TestKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val vault = app.wiring.vault
        val sites = listOf(ItemSite("androidapp://com.example.mail", "", false))
        val id = vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", sites = sites, secrets = Secrets(password = "a"))))
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { LivePasswords(app.wiring, "edit:login:$id", {}, { _, _ -> }, {}, {}, {}, true, null) }
        }
        compose.onNodeWithContentDescription("Remove com.example.mail").performClick()
        compose.onNodeWithContentDescription("Remove com.example.mail").assertDoesNotExist()
        // The password's eye shows it and then offers to hide it.
        compose.onAllNodesWithContentDescription("Show")[0].performClick()
        compose.onNodeWithContentDescription("Hide").assertExists()
    }
}
