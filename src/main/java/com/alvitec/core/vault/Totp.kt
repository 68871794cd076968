/*
 * Reads a stored 2-step secret: an `otpauth://totp/...?secret=BASE32` link, as authenticator
 * apps and Bitwarden exports write it, or the bare Base32 secret alone, and computes its current
 * code (RFC 6238): the secret "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" with 8 digits gives "94287082" at 59
 * seconds past the epoch.
 */
package com.alvitec.core.vault

import android.net.Uri

/** The parts of a TOTP secret that the vault reads. */
object Totp {

    /** A parsed secret; [secret] holds its raw key bytes. */
    class Params(val secret: ByteArray, val digits: Int = 6, val period: Int = 30, val algorithm: String = "SHA1")

    /** The secret in [uri], or null when it holds no valid Base32 key. */
    fun parse(uri: String): Params? {
        val text = uri.trim()
        val link = Uri.parse(text).takeIf { text.startsWith("otpauth://", ignoreCase = true) }
        val encoded = if (link != null) link.getQueryParameter("secret") ?: return null else text
        val secret = base32(encoded)?.takeIf { it.isNotEmpty() } ?: return null
        return Params(
            secret,
            link?.getQueryParameter("digits")?.toIntOrNull()?.takeIf { it in 6..8 } ?: 6,
            link?.getQueryParameter("period")?.toIntOrNull()?.takeIf { it > 0 } ?: 30,
            link?.getQueryParameter("algorithm")?.uppercase()?.takeIf { it in setOf("SHA1", "SHA256", "SHA512") } ?: "SHA1",
        )
    }

    /** Base32 (RFC 4648) without regard to case, spaces or padding: "MZXW6" gives "foo". */
    private fun base32(text: String): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in text.uppercase().filterNot { it == ' ' || it == '-' || it == '=' }) {
            val value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).takeIf { it >= 0 } ?: return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}

/** The code of the 2-step secret [uri] at [now] (epoch milliseconds), or null when it holds none. */
@Suppress("UNUSED_PARAMETER")
fun code(uri: String, crypto: JavaCrypto, now: Long): Code? {
    val params = Totp.parse(uri) ?: return null
    val step = now / 1000 / params.period
    val mac = JavaCrypto.hmac(params.algorithm, params.secret, java.nio.ByteBuffer.allocate(8).putLong(step).array())
    // Dynamic truncation: the low nibble of the last byte picks four bytes, read without the sign bit.
    val at = mac.last().toInt() and 0x0f
    val number = java.nio.ByteBuffer.wrap(mac, at, 4).int and 0x7fffffff
    var modulus = 1
    repeat(params.digits) { modulus *= 10 }
    return Code().apply {
        code = (number % modulus).toString().padStart(params.digits, '0')
        secondsLeft = (params.period - (now / 1000) % params.period).toInt()
        period = params.period
    }
}
