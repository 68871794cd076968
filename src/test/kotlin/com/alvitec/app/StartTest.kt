/*
 * The app start under Robolectric: AlviTecApp builds the one Wiring and MainActivity shows Root,
 * whose first screen without a credential is the sign-in; once signed in, each http(s) VIEW intent
 * handed to MainActivity.handle opens a tab on that address, which the page bar shows.
 */
package com.alvitec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alvitec.core.backend.Credential
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startBuildsTheWiringAndShowsSignIn() {
        val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
        assertSame(app.wiring, app.made.get())
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun viewIntentsOpenTabsThatThePageBarShows() {
        compose.runOnUiThread { compose.activity.wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        for (url in listOf("https://example.com/a", "https://example.org/b")) {
            compose.runOnUiThread { compose.activity.handle(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            compose.onNodeWithText(url).assertExists()
        }
        val tabs = compose.activity.wiring.browser.tabs.value
        assertEquals(listOf("https://example.com/a", "https://example.org/b"), tabs.map { it.state.value.url })
    }
}
