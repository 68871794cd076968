/*
 * A task's need as the app shows it after sign-in: a new need is told by a notice, its task sheet
 * offers the need's options, and the one tapped is the task's answer.
 */
package com.alvitec.app.ui

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alvitec.app.MainActivity
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.wiring
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.Tasks
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.backend.Credential
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class TaskSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aNewNeedIsToldAndTheOptionTappedAnswersIt() {
        val wiring = compose.activity.wiring
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        val scope = object : ToolScope {
            override fun getTabs() = emptyList<String>()
            override fun getOwner() = "t1"
            override fun opened(title: String) = Unit
            override fun doing(status: String) = Unit
        }
        lateinit var picked: Deferred<String?>
        compose.runOnUiThread {
            wiring.db.tasksQueries.insert("t1", "Book a table", null, Tasks.FEATURE.tag, "{\"goal\":\"Book a table\"}", TaskState.Running.key, 1, 1)
            picked = wiring.scope.async { wiring.needs.pick(scope, "Which time?", listOf("7 pm", "8 pm")) }
            wiring.tasks.publish()
        }
        compose.onNodeWithText("8 pm").performClick()
        compose.waitForIdle()
        assertEquals("8 pm", picked.getCompleted())
        val notices = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Which time?"), notices.map { shadowOf(it).contentText.toString() }.filter { it == "Which time?" })
    }
}
