/*
 * Feeds hand-built protobuf wire bytes to Proto.fields and records what the callback receives.
 * Varint and length-delimited fields are passed on, fixed 32-bit and 64-bit fields are skipped,
 * and a cut-short length or a group wire type throws IllegalStateException.
 */
package com.alvitec.core.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtoTest {
    /**
     * Ints above 127 wrap into negative bytes through toByte, which keeps the same bit pattern. A
     * value with bytes is recorded as a UTF-8 string; otherwise its varint is recorded.
     */
    private fun walk(vararg bytes: Int): List<Pair<Int, Any>> {
        val seen = ArrayList<Pair<Int, Any>>()
        Proto(ByteArray(bytes.size) { bytes[it].toByte() }).fields { field, value ->
            value as Proto.Value
            seen.add((field as Int) to if (value.bytes.isEmpty()) value.varint else value.bytes.decodeToString())
        }
        return seen
    }

    @Test
    fun fieldsHandsOnVarintsAndBytesAndSkipsFixedValues() {
        // Each tag is field shl 3 or wire type: 0x08 is field 1 varint, 0x11 is field 2 fixed64,
        // 0x1A is field 3 bytes and 0x25 is field 4 fixed32. 0xAC 0x02 reads as 0x2C + 2·128 =
        // 300.
        val seen = walk(
            0x08, 0xAC, 0x02,                   // field 1, varint 300
            0x11, 1, 2, 3, 4, 5, 6, 7, 8,       // field 2, fixed 64 bits
            0x1A, 0x02, 'h'.code, 'i'.code,     // field 3, "hi"
            0x25, 1, 2, 3, 4,                   // field 4, fixed 32 bits
        )
        assertEquals(listOf(1 to 300L, 3 to "hi"), seen)
    }

    @Test
    fun truncatedOrGroupFieldsEndTheWalk() {
        // A length of 5 with only one byte left must throw, and 0x0B (field 1, wire type 3, start
        // group) must throw too.
        assertThrows(IllegalStateException::class.java) { walk(0x1A, 0x05, 'h'.code) }
        assertThrows(IllegalStateException::class.java) { walk(0x0B) }
    }
}
