/*
 * A task's need as the app shows it after sign-in: its task sheet offers the need's options, and
 * the one tapped is the task's answer, whose notice is then never told; a need left open is told by
 * a notice once the sheet closes, and the notice goes when its task stops.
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
        // Task [id] asks [question] with [options], as a tool does.
        fun ask(id: String, question: String, options: List<String>): Deferred<String?> {
            val scope = object : ToolScope {
                override fun getTabs() = emptyList<String>()
                override fun getOwner() = id
                override fun opened(title: String) = Unit
                override fun doing(status: String) = Unit
            }
            wiring.db.tasksQueries.insert(id, question, null, Tasks.FEATURE.tag, "{\"goal\":\"$question\"}", TaskState.Running.key, 1, 1)
            return wiring.scope.async { wiring.needs.pick(scope, question, options) }.also { wiring.tasks.publish() }
        }
        val manager = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        val told = { question: String -> manager.allNotifications.count { shadowOf(it).contentText.toString() == question } }
        lateinit var picked: Deferred<String?>
        compose.runOnUiThread { picked = ask("t1", "Which time?", listOf("7 pm", "8 pm")) }
        compose.onNodeWithText("8 pm").performClick()
        compose.waitForIdle()
        assertEquals("8 pm", picked.getCompleted())
        // Its notice, held while the sheet showed, is not told once the sheet closes.
        compose.runOnUiThread { wiring.taskWork.closeSheet() }
        compose.waitForIdle()
        assertEquals(0, told("Which time?"))

        // A need left open is told when the sheet closes, and its notice goes when its task stops.
        compose.runOnUiThread { ask("t2", "Which day?", listOf("Friday")) }
        compose.onNodeWithText("Friday").assertExists()
        compose.runOnUiThread { wiring.taskWork.closeSheet() }
        compose.waitForIdle()
        assertEquals(1, told("Which day?"))
        compose.runOnUiThread { wiring.tasks.stop("t2", false) }
        compose.waitForIdle()
        assertEquals(0, told("Which day?"))
    }
}
