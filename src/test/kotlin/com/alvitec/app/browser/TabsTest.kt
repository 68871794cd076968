/*
 * Tabs from the start, signed in with the mic skipped, on the WebView APK stand-in: a web search
 * intent opens the search engine's results, the things sheet's Desktop site changes the tab's user
 * agent and client hints, a private page gets the private profile and its own cookies, and an agent's tab is
 * built muted.
 */
package com.alvitec.app.browser

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import com.alvitec.app.MainActivity
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.wiring
import com.alvitec.core.backend.Credential
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class TabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the launched activity on each use, so it refers to the activity the rule
     * started for the current test.
     */
    private val wiring get() = compose.activity.wiring

    /**
     * The cast holds only while the tab's engine is a WebViewTab; any other engine throws
     * ClassCastException and fails the test.
     */
    private val Tab.view get() = (engine as WebViewTab).view

    /**
     * The credential is set on the UI thread first, and the "Skip for now" tap then passes the
     * prompt that follows sign-in, so each test starts from the signed-in app.
     */
    @Before
    fun signIn() {
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
    }

    @Test
    fun aWebSearchIntentOpensTheSearchEnginesResults() {
        compose.runOnUiThread {
            compose.activity.handle(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "weather tomorrow"))
        }
        // The expected URL comes from the current search provider's own url function, so the test
        // holds whichever provider is set.
        val url = wiring.settings.searchProvider.value.url("weather tomorrow")
        // The !! fails the test if handling the intent showed no tab; lastLoadedUrl is what the
        // Robolectric shadow records from the WebView's last load.
        assertEquals(url, shadowOf(wiring.browser.shown.value!!.view).lastLoadedUrl)
        compose.onNodeWithText(url).assertExists()
    }

    @Test
    fun theThingsSheetsDesktopSiteChangesTheTabsUserAgentAndHints() {
        compose.runOnUiThread { compose.activity.handle(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com/"))) }
        val tab = wiring.browser.shown.value!!
        val mobile = tab.view.settings.userAgentString
        // The page bar flung up shows the page's things sheet.
        compose.onNodeWithText("news.example.com").performTouchInput { swipeUp(centerY, centerY - 80f, 40) }
        // The sheet appears only after the fling settles, so the test waits up to 10 seconds for a
        // "More" node before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Desktop site").performClick()
        // Lets the click's change reach the tab's settings before the user agent is read again.
        compose.waitForIdle()
        // Confirms the tab began with a mobile user agent, so the next assert shows a change and
        // not a default.
        assertTrue(mobile.contains(" Mobile"))
        assertFalse(tab.view.settings.userAgentString.contains(" Mobile"))
        // Client hints are read through WebSettingsCompat; desktop mode must report isMobile false
        // and platform "Linux".
        val hints = WebSettingsCompat.getUserAgentMetadata(tab.view.settings)
        assertFalse(hints.isMobile)
        assertEquals("Linux", hints.platform)
    }

    @Test
    fun aPrivatePageGetsThePrivateProfileAndAnAgentsTabIsMuted() {
        // The WebView and profile calls below are made on the UI thread.
        compose.runOnUiThread {
            val private = wiring.browser.openUser("https://private.example.com/", private = true)
            val profile = WebViewCompat.getProfile(private.view)
            assertEquals(wiring.engine.privateProfile, profile.name)
            // A cookie manager other than the default instance shows the private profile keeps its
            // own cookies.
            assertNotSame(CookieManager.getInstance(), profile.cookieManager)

            // show = false adds the agent's tab without showing it; live then brings up its view,
            // which must already be muted.
            val agent = wiring.browser.add(Opener.Agent, "https://shop.example.com/", private = false, show = false)
            wiring.browser.live(agent)
            assertTrue(WebViewCompat.isAudioMuted(agent.view))
        }
    }
}
