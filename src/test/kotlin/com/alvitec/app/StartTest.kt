/*
 * The app start under Robolectric: AlviTecApp builds the one Wiring and MainActivity shows Root,
 * whose first screen without a credential is the sign-in; an http(s) VIEW intent handed to
 * MainActivity.handle opens a tab on that address.
 */
package com.alvitec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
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
    fun viewIntentOpensATab() {
        // Robolectric's WebView has no profiles, so building the tab's engine fails after the tab
        // is added.
        compose.runOnUiThread {
            runCatching { compose.activity.handle(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))) }
        }
        compose.waitForIdle()
        val tab = compose.activity.wiring.browser.tabs.value.single()
        assertEquals("https://example.com/a", tab.state.value.url)
    }
}
