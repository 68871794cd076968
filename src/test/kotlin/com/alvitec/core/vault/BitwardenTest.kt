/*
 * Checks that a Bitwarden JSON export becomes vault drafts, both as plain JSON and when sealed
 * under a key derived from a password. The plain test reads the fixture directly. The two
 * encrypted tests first derive a master key with PBKDF2 or Argon2id. They seal the fixture with
 * sealed(), wrap it with encrypted(), and read it back through import(), so key derivation,
 * password validation and parsing are exercised together.
 */
package com.alvitec.core.vault

import com.alvitec.app.Wiring
import com.alvitec.app.ui.ShellTask
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// An IP host stands as its own site, so no public suffix lookup is involved here.
class BitwardenTest {
    /**
     * Five items: a login with a folder, a hidden and a shown custom field, two URIs and a
     * passkey; a card; an identity with a null email and a key the reader has no use for; a note
     * listing codes; and a login marked deleted, which the drafts leave out.
     */
    private val export = """
        {"encrypted": false,
         "folders": [{"id": "f1", "name": "Work"}],
         "items": [
          {"id": "a", "folderId": "f1", "type": 1, "name": "Mail", "notes": null,
           "fields": [{"name": "pin", "value": "4321", "type": 1}, {"name": "team", "value": "blue", "type": 0}],
           "login": {"uris": [{"uri": "https://127.0.0.1:8443/in", "match": null}, {"uri": "androidapp://com.example.mail"}],
                     "username": "ana", "password": "s3cret", "totp": "otpauth://totp/x?secret=ABC",
                     "fido2Credentials": [{"credentialId": "c1", "rpId": "example.com", "keyValue": "k", "counter": "7"}]},
           "passwordHistory": [{"lastUsedDate": "2024-01-02T03:04:05Z", "password": "old"}],
           "creationDate": "2024-01-01T00:00:00Z",
           "alvitec": {"tags": ["mail"], "verified": ["https://127.0.0.1:8443/in"]}},
          {"id": "b", "type": 3, "name": "Visa", "card": {"cardholderName": "Ana Ruiz", "brand": "Visa", "number": "4111111111111111", "expMonth": "1", "expYear": "2030", "code": "123"}},
          {"id": "c", "type": 4, "name": "Me", "identity": {"firstName": "Ana", "lastName": "Ruiz", "email": null, "unknownKey": 1}},
          {"id": "d", "type": 2, "name": "Codes", "notes": "backup codes for mail\n1. 1234-5678\n2. 8765-4321", "secureNote": {"type": 0}},
          {"id": "e", "type": 1, "name": "Gone", "deletedDate": "2024-02-01T00:00:00Z"}
         ]}
    """.trimIndent()

    @Test
    fun plainExportGivesDrafts() {
        val read = import(export, null) as BitwardenRead.Items
        // Destructuring needs at least four drafts, so a shorter list fails here, before the size
        // check.
        val (login, card, identity, note) = read.drafts
        assertEquals(4, read.drafts.size)

        assertEquals(Kind.Login, login.kind)
        assertEquals("Work", login.group)
        // The IP host is its own site and is verified because the alvitec block lists that URI;
        // the app URI serves as both site and address, unverified.
        assertEquals(
            listOf(
                ItemSite("127.0.0.1", "https://127.0.0.1:8443/in", true),
                ItemSite("androidapp://com.example.mail", "androidapp://com.example.mail", false),
            ),
            login.sites,
        )
        assertEquals(listOf(CustomField("team", "blue")), login.fields)
        // A field of type 1 moves into the hidden secrets with its flag set, while type 0 stays a
        // plain field.
        assertEquals(listOf(CustomField("pin", "4321", true)), login.secrets.hidden)
        assertEquals("s3cret", login.secrets.password)
        // ISO timestamps become epoch milliseconds, here and for creationDate below.
        assertEquals(listOf(OldPassword(1704164645000, "old")), login.secrets.history)
        // The counter arrives as the string "7" and is read as a Long.
        assertEquals(7L, login.secrets.passkeys.single().counter)
        assertEquals(1704067200000, login.created)

        assertEquals(Card("Ana Ruiz", "Visa", "4111111111111111", "1", "2030", "123"), card.secrets.card)
        assertEquals("Ana Ruiz", identity.secrets.identity!!.name)
        // A null email becomes an empty string.
        assertEquals("", identity.secrets.identity!!.email)
        assertEquals(Kind.Note, note.kind)
        // The notes name backup codes, so the numbered lines give codes without their numbers, and
        // the heading line gives none.
        assertEquals(listOf("1234-5678", "8765-4321"), note.secrets.recoveryCodes)
        assertNull(note.secrets.password)
    }

    // An encrypted export made here the way Bitwarden makes it: the master key stretched by HKDF
    // into an AES key and a MAC key, and each value sealed as "2.iv|ct|mac".
    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /**
     * enc and mac are each one HKDF-Expand block: HMAC-SHA256 keyed by master over the label plus
     * byte 1, with master used directly as the pseudorandom key. Each is 32 bytes, so AES runs
     * with a 256-bit key.
     */
    private fun sealed(master: ByteArray, plain: String): String {
        val enc = hmac(master, "enc".toByteArray() + 1)
        val mac = hmac(master, "mac".toByteArray() + 1)
        val iv = ByteArray(16).also(SecureRandom()::nextBytes)
        val ct = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(enc, "AES"), IvParameterSpec(iv)) }.doFinal(plain.toByteArray())
        val b64 = Base64.getEncoder()
        // The MAC covers the IV and ciphertext, not the plain text, and each of the three parts is
        // Base64 on its own.
        return "2." + b64.encodeToString(iv) + "|" + b64.encodeToString(ct) + "|" + b64.encodeToString(hmac(mac, iv + ct))
    }

    /**
     * The salt matches the one each test feeds its KDF. The validation value seals "check" under
     * the same master key as the data.
     */
    private fun encrypted(master: ByteArray, kdf: String) =
        """{"encrypted": true, "passwordProtected": true, "salt": "pepper", $kdf,
            "encKeyValidation_DO_NOT_EDIT": "${sealed(master, "check")}", "data": "${sealed(master, export)}"}"""

    // The import as the passwords screen runs it: the file's KDF settings and the typed password
    // give the key, the validation value tells a wrong password, and the data is a plain export.
    private fun import(text: String, password: String?) = runBlocking {
        // Each call gets a new Wiring holding a new Bitwarden; a result that is not a
        // BitwardenRead fails the cast.
        ShellTask(1, text, password, Wiring().also { it.bitwarden = Bitwarden() })() as BitwardenRead
    }

    @Test
    fun pbkdf2ExportOpensWithItsPasswordOnly() {
        // PBKDF2-HMAC-SHA256 over the raw salt bytes, 5000 rounds and 256 bits, matching the
        // kdfIterations written into the file.
        val master = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("correct horse".toCharArray(), "pepper".toByteArray(), 5000, 256)).encoded
        val file = encrypted(master, """"kdfType": 0, "kdfIterations": 5000""")
        val read = import(file, "correct horse") as BitwardenRead.Items
        assertEquals(listOf("Mail", "Visa", "Me", "Codes"), read.drafts.map { it.title })
        assertEquals("s3cret", read.drafts[0].secrets.password)
        // A trailing space alone is refused, so the password is used exactly as typed.
        assertEquals(BitwardenRead.WrongPassword, import(file, "correct horse "))
    }

    @Test
    fun argon2ExportOpensWithItsPasswordOnly() {
        val master = ByteArray(32)
        Argon2BytesGenerator().apply {
            // Argon2id takes the SHA-256 of the salt as its salt. Memory is 16 * 1024 KB here
            // against kdfMemory 16 in the file, with 2 iterations and parallelism 1 on both sides.
            init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withSalt(MessageDigest.getInstance("SHA-256").digest("pepper".toByteArray()))
                .withIterations(2).withMemoryAsKB(16 * 1024).withParallelism(1).build())
        }.generateBytes("correct horse".toByteArray(), master)
        val file = encrypted(master, """"kdfType": 1, "kdfIterations": 2, "kdfMemory": 16, "kdfParallelism": 1""")
        assertEquals(4, (import(file, "correct horse") as BitwardenRead.Items).drafts.size)
        assertEquals(BitwardenRead.WrongPassword, import(file, "wrong"))
    }
}
