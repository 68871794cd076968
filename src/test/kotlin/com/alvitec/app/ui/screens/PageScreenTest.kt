/*
 * The browser page and the password list as the app draws them, under Robolectric: a failed load
 * offers Try again and the search for the site, and the page bar's word reaches the page's
 * callbacks; a password row opens its item and a folded section only reports its fold.
 */
package com.alvitec.app.ui.screens

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.RowUi
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs the activity and its Compose content on the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner::class)
class PageScreenTest {
    /**
     * The empty rule hosts no activity itself; show launches one, and the rule finds nodes in
     * whatever content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before each test; show depends on this entry, since ActivityScenario must resolve the
     * activity from the package manager.
     */
    @Before
    fun register() {
        // The app's manifest has no bare ComponentActivity; the screen is hosted in one here.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
        )
    }

    /**
     * Wraps body in MaterialTheme so the screen's Material components have colors and type to draw
     * with.
     */
    private fun show(body: @androidx.compose.runtime.Composable () -> Unit) {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { MaterialTheme { body() } } }
    }

    @Test
    fun aFailedLoadRetriesOrSearchesAndTheBarWordActs() {
        val heard = mutableListOf<String>()
        // Only the sixth callback records anything, as "word". That is the one tapping the page
        // bar's word reaches, so an entry from any other callback would show up as a mismatch.
        val pictures = PagePictures({}, {}, {}, {}, {}, { heard.add("word") }, { _: Any? -> })
        // "Retry" here is the bar's word, a label separate from the error view's "Try again"
        // button.
        val row = PageRowUi("example.invalid", null, "Can't find it", emptyList<Any>(), false, false, "Retry", null, false)
        // Apart from the row, only the seventh argument is set, a LoadErrorUi whose second text
        // becomes the search button.
        val state = PageState(
            row, null, null, null, null, null, LoadErrorUi("Can't find example.invalid", "Search for Example"),
            false, false, false, false, null,
        )
        show {
            PageScreen(state, pictures, onSearch = { heard += "search" }, onRetry = { heard += "retry" }) {}
        }
        // The three taps run in this order, so the expected list reads retry, search, word.
        compose.onNodeWithText("Try again").performClick()
        compose.onNodeWithText("Search for Example").performClick()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(listOf("retry", "search", "word"), heard)
    }

    @Test
    fun aRowOpensItsItemAndAFoldedSectionHidesItsRows() {
        val opened = mutableListOf<String>()
        val folds = mutableListOf<String>()
        val mail = RowUi("m1", LeadUi.Icon("key"), "Mail", "ann")
        val logins = VaultSection("login", "Logins", 1, false, arrayListOf(VaultGroup(null, arrayListOf(mail), false)))
        // Cards is built folded, so its Visa row must not be drawn even though the section holds
        // it.
        val cards = VaultSection("card", "Cards", 2, true, arrayListOf(VaultGroup(null, arrayListOf(RowUi("c1", LeadUi.Icon("credit_card"), "Visa", null)), false)))
        show {
            PasswordsScreen(PasswordsState(sections = listOf(logins, cards), line = null, importing = null), onOpen = { opened += it }, onFold = { folds += it })
        }
        compose.onNodeWithText("Mail").performClick()
        compose.onNodeWithText("Visa").assertDoesNotExist()
        // Tapping a section header only reports its key through onFold; it opens nothing, so
        // opened stays at the one "m1".
        compose.onNodeWithText("Cards").performClick()
        assertEquals(listOf("m1"), opened)
        assertEquals(listOf("card"), folds)
    }
}
