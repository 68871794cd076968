/*
 * Checks that LiveSettingsAction routes each settings row, using a real in-memory database. The
 * action gets a Wiring whose pages use that database, the application context and two recording
 * callbacks. Five rows are then handed to it in order. Afterwards the three screen rows must have
 * reached navigate, onSignOut must have fired, and the one inserted visit must be gone from
 * history.
 */
package com.alvitec.app.ui

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.Wiring
import com.alvitec.app.ui.screens.Setting
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.navigation.Screen
import com.alvitec.core.pages.Pages
import com.alvitec.core.request.Index
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSettingsActionTest {
    /**
     * A null name gives an in-memory database, and JUnit builds a new instance for each test, so
     * every test starts empty.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val db = AlviTecDb(driver) as AlviTecDbImpl
    private val pages = Pages(db.pagesQueries, Index(db))

    /**
     * Runs after each test so the in-memory database is released.
     */
    @After
    fun close() = driver.close()

    @Test
    fun theRowsLiveSettingsHandsOnOpenTheirScreensExportAndClearTheHistory() {
        val went = ArrayList<Any?>()
        // Turns true only when one of the rows invokes onSignOut.
        var exported = false
        val rows = LiveSettingsAction().also {
            it.wiring = Wiring().also { w -> w.pages = pages }
            it.context = ApplicationProvider.getApplicationContext()
            it.navigate = { screen: Any? -> went.add(screen) }
            it.onSignOut = { exported = true }
        }
        // Seeds one visit so the history starts non-empty; without it the final emptiness check
        // would pass no matter what ClearHistory did.
        db.pagesQueries.insertVisit("p1", "https://apples.example/", "apples.example", "Apples", 1_000)

        // Calls the action as a function once per row, in this order, which fixes the order that
        // went records.
        for (row in listOf(Setting.Theme, Setting.Account, Setting.Developer, Setting.ExportPasswords, Setting.ClearHistory)) rows(row)

        // Only the three screen rows reach navigate; ExportPasswords and ClearHistory add nothing
        // to went.
        assertEquals(listOf(Screen.Theme, Screen.Account, Screen.Developer), went)
        assertTrue(exported)
        assertTrue(pages.history(10).isEmpty())
    }
}
