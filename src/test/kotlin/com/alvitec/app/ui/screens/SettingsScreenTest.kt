/*
 * The settings list as the app draws it, under Robolectric: picking a search engine from the
 * "Search with" menu reports that engine, and the saver row reports its Setting; the developer
 * screen's confirmed reset empties the app's data but the sign-in and starts the app again.
 */
package com.alvitec.app.ui.screens

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import android.os.Process
import com.alvitec.app.ui.LiveDeveloper
import com.alvitec.app.wiring
import com.alvitec.app.vault.provider.ProviderState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * search names the current engine and searchChoices the menu entries; the test picks the
     * second one. saver starts off so its row can be tapped once.
     */
    private val state = SettingsState(
        theme = "Sand · System", spend = "$1.20", onTrack = true, saver = false, saverHeld = null,
        search = "Google", searchChoices = listOf("Google", "DuckDuckGo"), translateTo = null,
        languages = emptyList(), defaultBrowser = false, browser = null, always = emptyList(),
        passwordProvider = ProviderState.Off, browsers = emptyList(), smsCodes = null, smsBlocked = false,
        notificationCodes = null, codesPanel = false, directCommands = false, notes = null, line = null,
        developer = false, qaMode = false,
    )

    /**
     * Runs before each test; ActivityScenario.launch resolves ComponentActivity through the
     * package manager, so both tests depend on this entry.
     */
    @Before
    fun register() {
        // The app's manifest has no bare ComponentActivity; the screen is hosted in one here.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
    }

    @Test
    fun searchEngineAndSaverChangesAreReported() {
        val actions = mutableListOf<Setting>()
        val searches = mutableListOf<String>()
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                // The second callback receives the engine name. The first receives each Setting a
                // row reports. The three trailing callbacks are left empty because nothing here
                // reaches them.
                MaterialTheme { SettingsScreen(state, { s -> actions += s }, { e -> searches += e }, {}, {}, {}) }
            }
        }
        // Opening the menu already reports Setting.Search through the first callback, which is why
        // actions lists Search before Saver.
        compose.onNodeWithText("Search with").performClick()
        // Picking an entry sends its name only through the second callback, so searches holds just
        // "DuckDuckGo".
        compose.onNodeWithText("DuckDuckGo").performClick()
        assertEquals(listOf("DuckDuckGo"), searches)
        compose.onNodeWithText("Saver mode").performClick()
        assertEquals(listOf(Setting.Search, Setting.Saver), actions)
    }

    @Test
    fun confirmedResetKeepsTheSignInAndStartsAgain() {
        // Uses the application's own wiring, since LiveDeveloper resets the stores that this
        // wiring and the app's preferences hold.
        val app = RuntimeEnvironment.getApplication()
        val wiring = app.wiring
        // Three stores are seeded: a database setting and the voice preference, which the reset
        // must empty, and the credential token, which it must keep.
        wiring.db.settingsQueries.put("theme", "dark")
        app.getSharedPreferences("credential", 0).edit().putString("token", "t").commit()
        app.getSharedPreferences("voice", 0).edit().putString("heard", "x").commit()
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { MaterialTheme { LiveDeveloper(wiring) } }
        }
        compose.onNodeWithText("Reset everything but passwords").performClick()
        // hasText matches the whole text "Reset" here, and requiring a click action picks out the
        // confirming button.
        compose.onNode(hasText("Reset") and hasClickAction()).performClick()
        assertNull(wiring.db.settingsQueries.get("theme").executeAsOneOrNull())
        assertEquals("t", app.getSharedPreferences("credential", 0).getString("token", null))
        assertNull(app.getSharedPreferences("voice", 0).getString("heard", null))
        // The restart is observed as the app's own process being killed, which ShadowProcess
        // records instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
