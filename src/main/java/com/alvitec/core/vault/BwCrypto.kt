/*
 * Derives a vault key pair from a password and login, then encrypts and decrypts strings of the
 * form `2.iv|ct|mac` with AES-CBC and an HMAC-SHA256 tag that is checked before decrypting.
 * Alongside it sit small helpers that fill code calls on their own: time and Base64 parsing,
 * origin normalising, summaries of which secrets an item holds, submit-button choice and a
 * security-check gate. The helpers share no state; the only required order is that a key from
 * key() is used for both encrypt and decrypt.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.FieldButton
import com.alvitec.core.browser.FrameFields
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.Base64.PaddingOption
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Bitwarden's vault cryptography: a master key from PBKDF2 or Argon2id, stretched
 * with HKDF into an encryption and a MAC key, then AES-CBC with HMAC-SHA256.
 */
@OptIn(ExperimentalEncodingApi::class, ExperimentalTime::class)
object BwCrypto {

    /** An epoch-millisecond time as an ISO-8601 string. */
    internal fun iso(millis: Long): String = Instant.fromEpochMilliseconds(millis).toString()

    /** The held kinds of secret as one comma-separated string. */
    internal fun joined(holds: Set<Holds>): String = holds.joinToString(",") { it.name }

    /** An ISO-8601 time as epoch milliseconds, or 0 when missing or unparsable. */
    internal fun millis(s: String?): Long =
        s?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() } ?: 0L

    /** AES-CBC with an HMAC-SHA256 tag. decrypt verifies the MAC in constant time. */
    fun decrypt(key: BwKey, cipherString: String): ByteArray? {
        // Only the `2.` type tag is accepted; any other prefix yields null rather than an
        // exception.
        if (!cipherString.startsWith("2.")) return null
        val parts = cipherString.removePrefix("2.").split('|')
        // Exactly three pipe-separated parts are required: IV, ciphertext and MAC, in that order.
        if (parts.size != 3) return null
        // A part that is not valid Base64 becomes null here, so the whole call returns null.
        val iv = parts.map { runCatching { Base64.decode(it) }.getOrNull() }.getOrNull(0) ?: return null
        val ct = parts.map { runCatching { Base64.decode(it) }.getOrNull() }.getOrNull(1) ?: return null
        val mac = parts.map { runCatching { Base64.decode(it) }.getOrNull() }.getOrNull(2) ?: return null
        if (iv.size != 16) return null
        // The MAC covers the IV followed by the ciphertext, matching what encrypt signs, so a
        // changed IV is caught as well.
        val computed = JavaCrypto.hmac("SHA256", key.mac, iv + ct)
        // Checking the lengths first keeps the loop below from indexing past the end of mac.
        if (computed.size != mac.size) return null
        var diff = 0
        // The XOR differences are OR-ed over every byte, so the loop runs the same number of steps
        // wherever the first mismatch falls.
        for (i in computed.indices) diff = diff or (computed[i].toInt() xor mac[i].toInt())
        if (diff != 0) return null
        // A wrong key that somehow passed the MAC, or bad padding, makes doFinal throw;
        // runCatching turns that into null.
        return runCatching {
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(key.enc, "AES"),
                IvParameterSpec(iv))
            c.doFinal(ct)
        }.getOrNull()
    }

    /**
     * Every call draws a fresh 16-byte IV, so encrypting the same plaintext twice gives different
     * strings, and both still decrypt.
     */
    fun encrypt(key: BwKey, plaintext: ByteArray): String {
        val iv = JavaCrypto.random(16)
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.enc, "AES"),
            IvParameterSpec(iv))
        val ct = c.doFinal(plaintext)
        val mac = JavaCrypto.hmac("SHA256", key.mac, iv + ct)
        return "2." + listOf(iv, ct, mac).joinToString("|") { Base64.encode(it) }
    }

    /** The encryption and MAC keys stretched from the master key of [password], salted with [login]. */
    fun key(password: String, login: String, kdf: BwKdf): BwKey {
        // The login bytes are used exactly as given, so a change in case or spacing gives a
        // different key.
        val pwBytes = password.toByteArray()
        val saltBytes = login.toByteArray()
        val masterKey = when (kdf) {
            is BwKdf.Pbkdf2 -> {
                val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                // PBKDF2 with HMAC-SHA256 runs kdf.iterations rounds over the raw login salt and
                // yields 256 bits, the same length as the Argon2id branch.
                f.generateSecret(PBEKeySpec(pwBytes.decodeToString().toCharArray(), saltBytes, kdf.iterations, 256)).encoded
            }
            is BwKdf.Argon2id -> {
                // Argon2id salts with the SHA-256 of the login and yields 32 bytes.
                val salt = JavaCrypto.sha256(saltBytes)
                Argon2BytesGenerator().run {
                    init(
                        Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                            .withSalt(salt)
                            .withIterations(kdf.iterations)
                            .withMemoryAsKB(kdf.memoryMib * 1024)
                            .withParallelism(kdf.parallelism)
                            .build()
                    )
                    ByteArray(32).also { generateBytes(pwBytes, it) }
                }
            }
        }
        // Both keys are expanded from the same master key, differing only in the info label.
        return BwKey().apply {
            enc = JavaCrypto.hkdfExpand(masterKey, "enc".toByteArray())
            mac = JavaCrypto.hkdfExpand(masterKey, "mac".toByteArray())
        }
    }

    /**
     * Why fill is off for this tab, or null when it may fill: waits up to
     * [Filler.CHECK_WAIT] for the page's security check to leave Checking.
     **/
    suspend fun checked(tab: Tab): String? {
        // A wait that ends without a verdict is reported the same way as a timeout.
        val verdict = withTimeoutOrNull(Filler.CHECK_WAIT) { tab.state.first { it.shield != Shield.Checking }.shield }
            ?: return "The security check didn't finish, so nothing fills."
        // Only a Failed verdict blocks filling; every other verdict returns null.
        return if (verdict is Shield.Failed) "Fill is off · this page failed the security check" else null
    }

    /**
     * What the verdict shows where a secret would be: a card is its brand and the
     * last four digits, an identity is its name, anything else nothing.
     **/
    internal fun hint(kind: Kind, secrets: Secrets): String = when (kind) {
        // For a card with brand Visa and number `1234 5678 9012 3456`, the result is `Visa ••
        // 3456`. With no digits only the brand remains, and with no card the result is empty.
        Kind.Card -> secrets.card?.let {
            listOfNotNull(it.brand, it.number.filter(Char::isDigit).takeLast(4).takeIf(String::isNotEmpty)?.let { four -> "•• $four" })
                .filter(String::isNotBlank)
                .joinToString(" ")
        } ?: ""
        Kind.Identity -> secrets.identity?.name ?: ""
        else -> ""
    }

    /**
     * Which kinds of secret these secrets hold.
     **/
    internal fun holds(secrets: Secrets): Set<Holds> = buildSet {
        // A password counts when it is non-empty even if it is only spaces, while TOTP and notes
        // must contain a non-blank character.
        if (!secrets.password.isNullOrEmpty()) add(Holds.Password)
        if (!secrets.totp.isNullOrBlank()) add(Holds.Totp)
        if (secrets.passkeys.isNotEmpty()) add(Holds.Passkey)
        if (secrets.recoveryCodes.isNotEmpty()) add(Holds.RecoveryCodes)
        if (!secrets.notes.isNullOrBlank()) add(Holds.Notes)
        if (secrets.hidden.isNotEmpty()) add(Holds.Hidden)
    }

    /**
     * Any key that matches no Kind falls back to Note instead of failing.
     */
    fun of(value: String): Kind = Kind.entries.firstOrNull { it.key == value } ?: Kind.Note

    /** Base64 that may be URL-safe and may lack its padding. */
    fun bytes(s: String): ByteArray = Base64.withPadding(PaddingOption.ABSENT_OPTIONAL).decode(
        s.trim()
            .replace('-', '+')
            .replace('_', '/')
            .trimEnd('=')
    )

    /**
     * Where a login lives: `https://Example.com:443/portal/` gives
     * `https://example.com`. Without a scheme and host the text comes back as it is.
     **/
    fun origin(uri: String): String {
        val match = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]+)").matcher(uri)
        val found = if (match.find()) match.group(1) else null
        var origin = found?.lowercase() ?: return uri
        when {
            origin.startsWith("https://") && origin.endsWith(":443") -> origin = origin.removeSuffix(":443")
            origin.startsWith("http://") && origin.endsWith(":80") -> origin = origin.removeSuffix(":80")
        }
        return origin
    }

    /**
     * The search order is: a button in the form whose name matches SUBMIT, then a button in the
     * form flagged as submit, then a SUBMIT-named button anywhere in the frame. A negative form
     * empties the first two lists, so only the frame-wide search runs, and NOT_SUBMIT names are
     * always skipped.
     */
    fun submitButton(fields: FrameFields, form: Int): FieldButton? {
        val buttons = fields.buttons.filter { form >= 0 && it.form == form }
        return buttons.firstOrNull {
            Filler.SUBMIT.containsMatchIn(it.name) && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
        } ?: buttons.firstOrNull {
            it.submit && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
        } ?: fields.buttons.firstOrNull {
            Filler.SUBMIT.containsMatchIn(it.name) && !Filler.NOT_SUBMIT.containsMatchIn(it.name)
        }
    }

    /**
     * The whole words of a text, lowercased: runs of letters and digits.
     */
    fun saidIn(text: String): List<String> {
        // Punctuation splits words, so `Sign-In 2FA` gives `sign`, `in` and `2fa`.
        return "[\\p{L}\\p{N}]+".toRegex().findAll(text.lowercase()).map { it.value }.filter(String::isNotEmpty).toList()
    }
}
