/*
 * Direct commands found from heard phrases.
 */
package com.alvitec.core.voice

import org.junit.Assert.assertEquals
import org.junit.Test

class DirectCommandTest {
    @Test
    fun phraseFindsItsCommand() {
        val found = DirectCommand.entries.first { "scroll down" in it.phrases }
        assertEquals("scroll" to "down", found.command to found.query)
        // A phrase that called two commands would run only the first.
        val phrases = DirectCommand.entries.flatMap { it.phrases }
        assertEquals(phrases.size, phrases.toSet().size)
    }
}
