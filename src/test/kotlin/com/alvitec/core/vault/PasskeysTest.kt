/*
 * Passkey asks as the credential provider reads them: a WebAuthn request's JSON into an assertion
 * or a creation, and the CBOR the authenticator data is written in.
 */
package com.alvitec.core.vault

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeysTest {
    @Test
    fun passkeyRequestsAreReadAndEncodedAsWebAuthnAsks() {
        // The relying party falls back to the origin's host, and allowed ids compare in one form.
        val asked = Passkeys.assertion("""{"challenge":"abc","allowCredentials":[{"type":"public-key","id":"AQID"}]}""", "https://login.example.com")
        assertEquals("login.example.com", asked.rpId)
        assertEquals(listOf("AQID"), asked.ids)
        val created = Passkeys.creation(null, Passkeys.parse("""{"rp":{"id":"example.com"},"user":{"id":"dQ","name":"","displayName":"Ana"}}"""))
        assertEquals("example.com", created.title)
        assertEquals("Ana", created.account)
        // CBOR: a small map, a negative key, a 24-byte string's one-byte length, text.
        assertArrayEquals(byteArrayOf(0xa2.toByte(), 0x01, 0x02, 0x20, 0x58, 24) + ByteArray(24) + byteArrayOf(),
            Passkeys.encode(linkedMapOf<Any, Any>(1 to 2, -1 to ByteArray(24))))
        assertArrayEquals(byteArrayOf(0x63, 'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte()), Passkeys.encode("fmt"))
    }
}
