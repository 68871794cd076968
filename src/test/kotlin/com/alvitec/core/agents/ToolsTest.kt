/*
 * Tests how a web search or a page read is described as a task step, and the typed reads of tool
 * arguments.
 */
package com.alvitec.core.agents

import com.alvitec.core.relay.RelayEvent.Searched
import io.ktor.http.URLDecodeException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ToolsTest {
    @Test
    fun searchStepKeepsTermsAndNamesSites() {
        val step = Searched("best \"pizza oven\" -gas OR site:www.example.com intitle:review", null).webStep()
        assertEquals("Searching the web" to Step("Searched the web", "“best pizza oven review on example.com”"), step)
    }

    @Test
    fun searchOfOnlyExclusionsFallsBackToTheUrl() {
        val step = Searched("-gas", "https://www.example.com/a?b").webStep()
        assertEquals("Reading example.com" to Step("Read example.com", "example.com/a?b"), step)
        assertNull(Searched(null, "  ").webStep())
    }

    @Test(expected = URLDecodeException::class)
    fun missingTextArgumentThrows() {
        buildJsonObject { put("n", JsonPrimitive(1)) }.text("n")
    }
}
