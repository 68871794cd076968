/*
 * Reads a stored 2-step secret: an `otpauth://totp/...?secret=BASE32` link, as authenticator
 * apps and Bitwarden exports write it, or the bare Base32 secret alone.
 */
package com.alvitec.core.vault

import android.net.Uri

/** The parts of a TOTP secret that the vault reads. */
object Totp {

    /** A parsed secret; [secret] holds its raw key bytes. */
    class Params(val secret: ByteArray)

    /** The secret in [uri], or null when it holds no valid Base32 key. */
    fun parse(uri: String): Params? {
        val text = uri.trim()
        val encoded = if (text.startsWith("otpauth://", ignoreCase = true)) {
            Uri.parse(text).getQueryParameter("secret") ?: return null
        } else {
            text
        }
        return base32(encoded)?.takeIf { it.isNotEmpty() }?.let(::Params)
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
