/*
 * Lines the app's own screens draw, over the real wiring under
 * Robolectric: a tap on a running video save's page line stops it; the after-import file row
 * says how deleting the export went; the password picker says when nothing matches; the Apps
 * screen says when no app opens links; the sign-in field asks for the invite code, then tells
 * the error; and a phone whose WebView lacks features gets the notice that opens the Play Store.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.MainActivity
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.browser.Documents
import com.alvitec.app.video.VideoRun
import com.alvitec.core.browser.Opener
import com.alvitec.core.backend.TestKeyStore
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import kotlinx.coroutines.Job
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
class FirstCommitLinesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
    private val wiring = app.wiring

    private fun show(body: @Composable () -> Unit) {
        // The app's manifest has no bare ComponentActivity; the screen is hosted in one here.
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { body() } }
    }

    @Test
    fun stopOnARunningVideoLineStopsItsOwnFetch() {
        // Robolectric's WebView can't make the page's engine, so the line's tap is built as
        // LivePage builds it, over a tab that has none.
        val tab = wiring.browser.add(Opener.User, "https://example.com/", false, false)
        val fetch = Documents.Own().apply { job = Job() }
        val run = VideoRun("run", tab.id, false, "clip.mp4")
        wiring.videos.runs.value = listOf(run)
        wiring.videos.fetches["run"] = fetch
        val vault = PageVaultUi(null, null, false, {}, {}, {}, {}, false, {}, {})
        LivePageTap(null, vault, videoLine(run), null, run, wiring, mutableStateOf(null), tab.state, tab, "example.com")()
        assertTrue(wiring.videos.shown.value.single().stopped)
        assertEquals("Stopped downloading the video", videoLine(wiring.videos.shown.value.single()).text)
        assertTrue(fetch.job.isCancelled)
        assertTrue(wiring.videos.fetches.isEmpty())
    }

    @Test
    fun deletingTheExportFileSaysHowItWent() {
        wiring.afterImport.save(AfterImport.State(AfterImport.ExportFile("content://none/export", "export.json", null, true), false))
        show { LivePasswords(wiring, "list", {}, { _, _ -> }, {}, {}, {}, true, null) }
        compose.onNodeWithText("Delete file").performClick()
        // No documents provider serves the file here, so Android won't delete it: it stays, to be
        // opened instead.
        compose.onNodeWithText("Android won't let Leafmark delete it · Show file opens it").assertExists()
        assertEquals(false, wiring.afterImport.state.value.file?.deletable)
    }

    @Test
    fun thePickerSaysWhenNothingMatches() {
        TestKeyStore.locked = false
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val vault = wiring.vault
        vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ann", secrets = Secrets(password = "p"))))
        show { LivePicker(wiring, {}, {}, null, "", {}) }
        compose.onNodeWithText("Mail").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.onNodeWithText("Nothing in Passwords matches \u201Czzz\u201D").assertExists()
    }

    @Test
    fun theAppsScreenSaysWhenNoAppOpensLinks() {
        show { LiveApps(wiring) }
        compose.onNodeWithText("No app on this phone opens links.").assertExists()
    }

    @Test
    fun theSignInFieldAsksForTheInviteCodeThenTellsTheError() {
        show { SignInScreen(onSignIn = { "That code isn't known" }) }
        compose.onNodeWithText("The code from your Quillbox invite").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("nope")
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("That code isn't known").assertExists()
        compose.onNodeWithText("The code from your Quillbox invite").assertDoesNotExist()
    }

    @Test
    fun anOldWebViewIsToldAndThePlayStoreOpens() {
        wiring.engine.missing.add("MULTI_PROFILE")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Quillbox needs a newer Android System WebView").assertExists()
        compose.onNodeWithText("Open Play Store").performClick()
        assertEquals("market", shadowOf(app).nextStartedActivity.data?.scheme)
    }
}
