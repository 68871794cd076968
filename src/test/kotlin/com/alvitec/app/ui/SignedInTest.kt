/*
 * The settings from the start under Robolectric, signed in through the sign-in screen with the
 * backend on a local server: the sign-in reads the month again, so the Account screen shows the
 * spend that /api/me reports, and its total opens the usage by purpose; a feedback with the
 * screenshot attached reaches /api/feedback with the picture.
 */
package com.alvitec.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.alvitec.app.LaunchApp
import com.alvitec.app.MainActivity
import com.alvitec.app.wiring
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = LaunchApp::class)
class SignedInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun signInAndOpenSettings() {
        compose.onNode(hasSetTextAction()).performTextInput("invite")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(10_000) { compose.activity.wiring.backend.current.value != null }
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
    }

    @Test
    fun afterSignInTheAccountShowsTheMonthAndItsTotalOpensTheUsage() {
        signInAndOpenSettings()
        compose.onNodeWithText("Account").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("$3.00 of $20.00")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("15%").assertExists()
        compose.onNodeWithText("$3.00 of $20.00").performClick()
        compose.onNodeWithText("Usage").assertExists()
        compose.onNodeWithText("1 call · 66 tokens in · 31 out").assertExists()
        compose.onNodeWithText("<$0.001").assertExists()
    }

    @Test
    fun feedbackWithItsScreenshotAttachedIsSentWithThePicture() {
        signInAndOpenSettings()
        compose.runOnUiThread { compose.activity.screenCaptured.onScreenCaptured() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Feedback"))
        compose.onNodeWithText("Feedback").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("The page froze")
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("The page froze")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("tap to attach", substring = true).performClick()
        val wiring = compose.activity.wiring
        val shot = wiring.screenCaptures.keptOf(wiring.feedbackDrafts.current()!!).readBytes()
        compose.onNodeWithText("Send").performClick()
        // The upload runs in the app's scope on the main looper, which waitForIdle runs.
        repeat(500) { if (feedback.isEmpty()) compose.waitForIdle().also { Thread.sleep(20) } }
        val body = Json.parseToJsonElement(feedback.single()).jsonObject
        assertEquals("The page froze", body.getValue("text").jsonPrimitive.content)
        assertEquals(Base64.getEncoder().encodeToString(shot), body.getValue("screenshot").jsonPrimitive.content)
    }

    companion object {
        private val server = MockWebServer()
        private val feedback = java.util.concurrent.CopyOnWriteArrayList<String>()

        /** The backend: device sign-in, feedback kept in [feedback] and, for its token alone, the month of one ask. */
        @BeforeClass @JvmStatic
        fun serve() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when {
                    request.url.encodedPath == "/api/feedback" -> {
                        feedback += request.body!!.utf8()
                        MockResponse.Builder().code(204).build()
                    }
                    request.url.encodedPath == "/api/device" ->
                        MockResponse.Builder().body("""{"token":"t1","accountId":"a1"}""").build()
                    request.url.encodedPath == "/api/me" && request.headers["Authorization"] == "Bearer t1" ->
                        MockResponse.Builder().body("""{"spentUsd":3,"monthlyUsd":20,"features":[{"feature":"answer","calls":1,"inputTokens":66,"cachedTokens":0,"outputTokens":31,"costUsd":0.0004}]}""").build()
                    else -> MockResponse.Builder().code(401).build()
                }
            }
            server.start()
            System.setProperty("alvitec.backend", server.url("/").toString().trimEnd('/'))
        }

        /** The server stays for the test JVM: the app's own requests may still hold a connection, on which a close would wait. */
        @AfterClass @JvmStatic
        fun stop() {
            System.clearProperty("alvitec.backend")
        }
    }
}
