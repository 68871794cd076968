/*
 * Tests the wire form of a page reference.
 */
package com.alvitec.core.request

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class PageRefTest {
    @Test
    fun wireFormCutsLongFieldsAndLeavesTheTabOut() {
        // The url is 18 characters of prefix plus 5000 x's.
        val json = Json.encodeToString(PageRef.serializer(), PageRef("https://a.example/" + "x".repeat(5000), "Title", "tab-1"))
        val back = Json.decodeFromString(PageRef.serializer(), json)
        // Encoding cuts the url to 4000 characters.
        assertEquals(4000, back.url.length)
        // The tab id is not written, so it decodes as null while the title survives.
        assertEquals(PageRef(back.url, "Title", null), back)
    }
}
