/*
 * Checks that the settings and passwords commands built by AppCommands reach the handlers passed
 * in, over an index in a fresh database. Every handler appends to reached, so the final list
 * records which handler ran for each call, in order.
 */
package com.alvitec.app.system

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.Commands
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.modes.Modes
import com.alvitec.core.request.CommandCall
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Index
import com.alvitec.core.request.Lead
import com.alvitec.core.system.SettingId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppCommandsTest {
    /**
     * A null name gives an in-memory database, closed after each test.
     */
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val index = Index(AlviTecDb(driver) as AlviTecDbImpl)
    private val reached = ArrayList<Any>()

    @After
    fun close() = driver.close()

    @Test
    fun settingAndItemCommandsReachTheirHandlers() {
        index.register("setting", { reached += "setting $it" })
        index.register("vault", {})
        index.put("setting", Doc("theme", "Theme", "Settings", Lead.Site("settings"), "dark light"), 0)
        index.put("vault", Doc("v1", "GitHub", "ana", Lead.Site("github.com"), "github.com"), 0)
        val app = AppCommands(index, Modes(), { reached += it }, { reached += "item $it" })
        val commands = Commands(listOf({ app.commands }))
        val call = { query: String? -> CommandCall("", query, null, null, emptyList()) }

        // "theme" matches the setting doc and reaches the setting handler; with no query the
        // Settings id itself is passed on.
        commands.run("settings", call("theme"))
        commands.run("settings", call(null))
        // "github" matches vault doc v1 and reaches the item handler with its id; a query matching
        // nothing reaches it with "passwords" instead.
        commands.run("passwords", call("github"))
        commands.run("passwords", call("nothing saved"))

        assertEquals(listOf("setting theme", SettingId.Settings, "item v1", "item passwords"), reached)
    }
}
