/*
 * Root after sign-in under Robolectric: with a credential and no microphone permission, the mic
 * prompt shows once; skipping it records the answer in the "permissions" preferences and gives way
 * to the shell. The speech model's status follows the download the start queues, and the mic
 * tells it. From the sheet's settings, "Default browser" on a phone without the role screen
 * opens the apps that open links, and nothing else; the Theme screen's logo switch stores no intro
 * for the next start. The Account header's one Back goes back to the settings, and system back
 * from the downloads, with nothing left behind them, opens the sheet again. Saver mode turned on
 * holds for its day, a minute later too.
 */
package com.alvitec.app.ui

import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.MainActivity
import com.alvitec.app.voice.ModelStatus
import com.alvitec.app.wiring
import com.alvitec.core.backend.Credential
import com.alvitec.core.system.StartIntro
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class RootTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedInWithoutTheMicAsksOnceThenShowsTheShell() {
        compose.runOnUiThread { compose.activity.wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Just say what you want").assertExists()
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithText("Just say what you want").assertDoesNotExist()
        val prefs = compose.activity.getSharedPreferences("permissions", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("mic", false))
    }

    @Test
    fun theMicTellsThatTheSpeechModelsDownloadWaitsForWifi() {
        val wiring = compose.activity.wiring
        compose.waitUntil(10_000) { wiring.speechModel.status.value == ModelStatus.Waiting }
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Mic").performClick()
        compose.onNodeWithText("The speech model downloads on Wi-Fi").assertExists()
    }

    @Test
    fun defaultBrowserWithoutTheRoleScreenOpensTheBrowserListAlone() {
        compose.runOnUiThread { compose.activity.wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Default browser").performClick()
        compose.onNodeWithText("Links that apps on this phone open").assertExists()
        compose.onNodeWithText("Export passwords").assertDoesNotExist()
    }

    @Test
    fun theLogoSwitchTurnsTheIntroOffForTheNextStart() {
        val wiring = compose.activity.wiring
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Theme").performClick()
        compose.onNode(isToggleable()).assertIsOn().performClick().assertIsOff()
        assertEquals(StartIntro.Off, wiring.settings.startIntro.value)
        assertEquals("off", wiring.db.settingsQueries.get("start_intro").executeAsOneOrNull())
    }

    @Test
    fun accountBackReturnsToSettingsAndBackFromDownloadsOpensTheSheet() {
        compose.runOnUiThread { compose.activity.wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Saver mode").assertExists()
        // System back from the settings opens the sheet, whose Downloads opens the downloads.
        repeat(2) {
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithContentDescription("Downloads").performClick()
            compose.onNodeWithContentDescription("Downloads").assertDoesNotExist()
        }
    }

    @Test
    fun saverModeHoldsItsDay() {
        val wiring = compose.activity.wiring
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Saver mode").performClick()
        val until = wiring.db.settingsQueries.get("low_token").executeAsOneOrNull()!!.split('|')
        assertEquals("on", until[0])
        assertEquals(System.currentTimeMillis() + 86_400_000.0, until[1].toDouble(), 60_000.0)
        // A minute on, on the phone's clock, the choice and its row still hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        compose.onNode(hasText("pauses background AI work", substring = true)).assertExists()
        assertEquals(until.joinToString("|"), wiring.db.settingsQueries.get("low_token").executeAsOneOrNull())
    }
}
