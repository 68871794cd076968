/*
 * Checks how Codes pulls one-time codes out of message text, keeps the latest, and lets callers
 * pick one or wait for one.
 */
package com.alvitec.core.vault

import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodesTest {
    @Test
    fun smsTextGivesItsCode() {
        val codes = Codes()
        codes.message("Your verification code is 482913. Don't share it.", CodeSource.Sms, "SMS")
        val held = codes.latest()!!
        assertEquals("482913", held.code)
        assertEquals(CodeSource.Sms, held.source)
        assertEquals(held, codes.get(held.id))
    }

    @Test
    fun severalNumbersNeedAKeyword() {
        val codes = Codes()
        // Two bare numbers give no code; the word "code" in the next text chooses 1234.
        codes.message("Order 5555 ships Friday, 7777 items", CodeSource.Sms, "Shop")
        assertNull(codes.latest())
        codes.message("Order 5555, code 1234", CodeSource.Sms, "Shop")
        assertEquals("1234", codes.latest()!!.code)
        // The dash inside the code is dropped.
        codes.message("Use 123-456 to sign in", CodeSource.Notification, "Mail")
        assertEquals("123456", codes.latest()!!.code)
    }

    @Test
    fun pickPrefersTheHintedSenderAndNextWaits() = runBlocking {
        val codes = Codes()
        codes.message("Bank code 111111", CodeSource.Sms, "Bank")
        codes.message("Mail code 222222", CodeSource.Sms, "Mail")
        // The hint matches the sender Bank regardless of case; a hint that matches no sender falls
        // back to the later code.
        assertEquals("111111", codes.pick(0, listOf("bank"))!!.code)
        assertEquals("222222", codes.pick(0, listOf("zz"))!!.code)
        // A code already used is skipped, and the wait ends empty.
        assertNull(codes.next(0, 1.seconds, setOf("111111", "222222")))
        // awaited is back to zero once the wait ends.
        assertEquals(0, codes.awaited.value)
    }
}
