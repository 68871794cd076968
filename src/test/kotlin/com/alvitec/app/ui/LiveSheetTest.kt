/*
 * The ask sheet as the shell draws it after sign-in: typing in its field keeps History and the
 * private toggle, History's back arrow only leaves History, and the keyboard's Go key sends the field.
 */
package com.alvitec.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.alvitec.app.MainActivity
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.wiring
import com.alvitec.core.backend.Credential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class LiveSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun typingKeepsHistoryAndThePrivateToggleAndBackOnlyLeavesHistory() {
        val wiring = compose.activity.wiring
        val sheet = wiring.sheetPart.sheet
        compose.runOnUiThread { wiring.backend.current.value = Credential("token", "account") }
        compose.onNodeWithText("Skip for now").performClick()
        // The shell opens the sheet once nothing else shows; its History glyph opens History.
        compose.onNodeWithContentDescription("History").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kin")
        assertTrue(sheet.current.value.history)
        assertEquals("kin", sheet.current.value.words)
        compose.onNodeWithContentDescription("Back").performClick()
        assertFalse(sheet.current.value.history)
        assertTrue(sheet.current.value.shown)
        compose.runOnUiThread { sheet.togglePrivate() }
        compose.onNode(hasSetTextAction()).performTextInput("kin")
        assertTrue(sheet.current.value.private)
        // The keyboard's Go key sends the field: a typed address opens in a tab.
        compose.onNode(hasSetTextAction()).performTextReplacement("news.example.com")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil { wiring.browser.tabs.value.size == 1 }
    }
}
