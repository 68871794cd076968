/*
 * Tests the index's text helpers: folding, query terms, title naming and the phrases kept below a
 * document's first line.
 */
package com.alvitec.core.request

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IndexTextTest {
    @Test
    fun termsAreFoldedAndSplitOnNonLetters() {
        // Accents are stripped and case is lowered; spaces, dashes and punctuation split terms,
        // and digits stay as a term.
        assertEquals(listOf("creme", "brulee", "2"), "  Crème--BRÛLÉE 2!".terms())
    }

    @Test
    fun namedNeedsEveryTermToStartATitleTerm() {
        // Every query term must start some title term: "ne" and "yo" start New and York, but "x"
        // starts none, and an empty title matches nothing.
        assertTrue(named("New York Times", listOf("ne", "yo")))
        assertFalse(named("New York Times", listOf("ne", "x")))
        assertFalse(named("", listOf("a")))
    }

    @Test
    fun phrasesAndTextRoundTrip() {
        // The title's line break becomes a space on the first line, and each phrase follows on its
        // own line.
        val stored = text("first\nline", listOf("foo", "bar"))
        assertEquals("first line\nfoo\nbar", stored)
        // phrases returns the lines after the first, skipping blank ones; null gives an empty
        // list.
        assertEquals(listOf("foo", "bar"), phrases(stored + "\n  \n"))
        assertEquals(emptyList<String>(), phrases(null))
    }

    @Test
    fun leadsEncodeWithTheirPrefix() {
        assertEquals("site:example.com", encode(Lead.Site("example.com")))
        assertEquals("icon:settings", encode(Lead.Icon("settings")))
    }
}
