/*
 * The password list as the app's wiring runs it: after a reinstall the vault keys mark the old
 * sign-in copy as lost, and the list asks once whether to import it; Import clears the mark and
 * hands on to the import flow.
 */
package com.alvitec.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.core.backend.TestKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class LivePasswordsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aLostCopyIsOfferedOnceForImport() {
        TestKeyStore.install()
        val wiring = ApplicationProvider.getApplicationContext<AlviTecApp>().wiring
        val prefs = wiring.vaultKeys.prefs
        prefs.edit().putBoolean("lost", true).commit()
        var imports = 0
        compose.setContent {
            LivePasswords(wiring, "list", {}, { _, _ -> }, { imports++ }, {}, {}, true, null)
        }
        compose.onNodeWithText("Older passwords can't be opened").assertExists()
        // The mark is taken when the list first shows, so the question never comes back.
        assertFalse(prefs.getBoolean("lost", false))
        compose.onNode(hasText("Import") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Older passwords can't be opened").assertDoesNotExist()
        assertEquals(1, imports)
    }
}
