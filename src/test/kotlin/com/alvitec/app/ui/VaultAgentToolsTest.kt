/*
 * The vault's agent tools as the app start wires them: a task granted a login that signs in with it
 * on a site the login isn't listed for is asked about first, and the user's "Not now" refuses it.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.core.agents.Tool
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.browser.Opener
import com.alvitec.core.vault.Draft
import com.alvitec.core.vault.ItemSite
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Secrets
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class VaultAgentToolsTest {
    private val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
    private val wiring = app.wiring

    @Test
    fun aGrantedLoginOnASiteItIsNotListedForIsAskedAboutAndNotNowRefusesIt() = runBlocking {
        // Saving a login needs a screen lock.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val vault = wiring.vault
        val sites = listOf(ItemSite("mail.example", "https://mail.example", false))
        val item = vault.insert(vault.sealed(Draft(Kind.Login, "Mail", "ana", sites = sites, secrets = Secrets(password = "a"))))
        wiring.db.vaultQueries.insertGrant("g1", "task:t1", listOf(item), 1)
        val tab = wiring.browser.add(Opener.Agent, "https://other.example/", private = false, show = false)
        val scope = object : ToolScope {
            override fun getTabs() = listOf(tab.id)
            override fun getOwner() = "t1"
            override fun opened(title: String) = Unit
            override fun doing(status: String) = Unit
        }
        val signIn = wiring.vaultAgentTools.handlers.filterIsInstance<Tool>().single { it.name == "sign_in" }
        val result = async { signIn.run(buildJsonObject { put("tab", tab.id); put("item", item) }, scope) }
        // The tool runs until it waits on the user's answer.
        yield()
        val need = wiring.needs.open("t1")
        assertEquals("Sign in to other.example as ana?", need?.question)
        wiring.needs.choose(need!!.id, "Not now")
        assertTrue(result.await().jsonObject.getValue("result").jsonPrimitive.content.startsWith("Refused"))
    }
}
