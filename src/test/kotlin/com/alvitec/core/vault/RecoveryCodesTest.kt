/*
 * Checks how RecoveryCodes recognises notes about codes and reads codes from a note's lines.
 */
package com.alvitec.core.vault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryCodesTest {
    @Test
    fun notesAboutCodesAreRecognised() {
        assertTrue(RecoveryCodes.names("backup codes for mail"))
        assertTrue(RecoveryCodes.names("my recovery key"))
        assertFalse(RecoveryCodes.names("backup of photos"))
    }

    @Test
    fun lineCodesTakeEveryCodeOrNone() {
        // A list number or bullet is dropped and commas split codes; one non-code word leaves the
        // line with none.
        assertEquals(listOf("ab12-cd34", "ef56-gh78"), RecoveryCodes.lineCodes("1. ab12-cd34, ef56-gh78"))
        assertEquals(listOf("123 456"), RecoveryCodes.lineCodes("- 123 456"))
        assertEquals(emptyList<String>(), RecoveryCodes.lineCodes("ab12 word"))
    }
}
