/*
 * Checks Memory's offers and its memory tools against an in-memory database. The first test puts
 * offers through putOffer and reads the result from memory.offers. The second stores two memories,
 * registers the amend and forget tools on a QaQueueDb whose helper is this memory, and calls them
 * by name through Runner.execute. The runner's relay emits nothing, so every change seen in
 * memory.memories comes from the tool calls.
 */
package com.alvitec.core.memory

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.agents.Call
import com.alvitec.core.agents.Runner
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.tool
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.request.Action
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val driver = AndroidSqliteDriver(AlviTecDb.Schema, ApplicationProvider.getApplicationContext(), null)
    private val memory = Memory(AlviTecDb(driver))

    @After
    fun close() = driver.close()

    @Test
    fun anOfferForATargetThatHasOneReplacesIt() {
        memory.putOffer("Open mail", "mail", Action(Action.Kind.Open, "https://www.Mail.example/?utm_source=x", null, null), listOf("inbox"), Origin.Local, null)
        // Same target "mail" as the first offer, so this one replaces it even though its URL
        // differs; the kept offer takes this origin, Model.
        memory.putOffer("Mail", "mail", Action(Action.Kind.Open, "https://mail.example/", null, null), emptyList(), Origin.Model, null)
        // A Search action with no URL is kept.
        memory.putOffer("Weather", "sun", Action(Action.Kind.Search, null, "weather", null), emptyList(), Origin.Model, null)
        // An Open action without a URL leads nowhere and is not kept.
        memory.putOffer("Nothing", "x", Action(Action.Kind.Open, null, null, null), emptyList(), Origin.Model, null)
        assertEquals(listOf("Mail", "Weather"), memory.offers.value.map { it.title })
        assertEquals(Origin.Model, memory.offers.value.first().origin)
    }

    @Test
    fun theMemoryToolsAmendAndForgetThroughTheRunner() = runBlocking {
        memory.remember("Lives in Lyon", "said")
        memory.remember("Has a dog", "said")
        // The id of the first listed memory, which the tools address as "m" plus this id.
        val id = memory.memories.value.first().id
        val context = QaQueueDb().apply { helper = memory }
        val tools = QaQueueDb().apply {
            register(
                tool("amend_memory", false, AmendMemoryTool(context)::invoke),
                tool("forget_memory", false, ForgetMemoryTool(context)::invoke),
            )
        }
        // The relay's flow is empty, so only tool execution is exercised.
        val runner = Runner(ModelRelay { emptyFlow<Any>() }, tools) { "noon" }
        // The tool scope stub has no tabs, owner "pass" and no-op callbacks; "c" is the call id.
        val scope = Runner.CallScope(
            object : ToolScope {
                override fun getTabs() = emptyList<String>()
                override fun getOwner() = "pass"
                override fun opened(title: String) = Unit
                override fun doing(status: String) = Unit
            },
            "c",
        )
        // Builds a call with id "c" and string arguments.
        fun call(name: String, vararg args: Pair<String, String>) =
            Call("c", name, buildJsonObject { args.forEach { (k, v) -> put(k, v) } })

        assertEquals(
            buildJsonObject { put("amended", id) },
            runner.execute(call("amend_memory", "id" to "m$id", "text" to "  Lives in Paris "), scope),
        )
        // Blank text and unknown refs come back to the model as errors, and nothing changes.
        assertEquals(JsonPrimitive("Send the new text."), runner.execute(call("amend_memory", "id" to "m$id", "text" to " "), scope).jsonObject["error"])
        // An unknown ref "x" forgets nothing.
        runner.execute(call("forget_memory", "id" to "x"), scope)
        assertEquals(listOf("Lives in Paris", "Has a dog"), memory.memories.value.map { it.text })
        runner.execute(call("forget_memory", "id" to "m$id"), scope)
        assertEquals(listOf("Has a dog"), memory.memories.value.map { it.text })
    }
}
