/*
 * The WebAuthn pieces the credential provider builds passkeys from: base64url, the request JSON's
 * creation and assertion options, the client data, a small CBOR writer for the COSE key and the
 * attestation object, and the fixed byte strings of a "none" attestation on a P-256 key.
 */
package com.alvitec.core.vault

import java.io.ByteArrayOutputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** WebAuthn helpers for creating passkeys and signing in with them. */
@OptIn(ExperimentalEncodingApi::class)
object Passkeys {
    /** Base64url as WebAuthn writes it: no padding out, padding optional in. */
    val base64: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /** The signature counter, always zero: four zero bytes. */
    val COUNTER = ByteArray(4)

    /** The authenticator's model id, all zeros as a "none" attestation allows. */
    val AAGUID = ByteArray(16)

    /** The DER head of a P-256 public key; the uncompressed point follows it. */
    val SPKI_P256 = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x02, 0x01,
        0x06, 0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )

    /** What a creation request asks for: the relying party, its name, the account and the ids to refuse. */
    class Creation(val rpId: String, val title: String, val user: String, val account: String, val excluded: List<String>)

    /** What a sign-in request allows: the relying party and the credential ids, empty for any. */
    class Assertion(val rpId: String, val ids: List<String>)

    /** The request JSON as an object; throws when it is not one. */
    fun parse(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject

    /** The text under [key], or null when it is missing or not a primitive. */
    fun str(key: String, json: JsonObject): String? = (json[key] as? JsonPrimitive)?.contentOrNull

    /**
     * The creation options; without `rp.id` the relying party is the host of [origin], and
     * without a name the title is the relying party.
     */
    fun creation(origin: String?, json: JsonObject): Creation {
        val rp = json["rp"] as? JsonObject ?: JsonObject(emptyMap())
        val rpId = str("id", rp) ?: origin?.toHttpUrlOrNull()?.host ?: error("No relying party")
        val user = json["user"] as? JsonObject ?: JsonObject(emptyMap())
        val name = str("name", user).orEmpty()
        return Creation(rpId, str("name", rp) ?: rpId, name, name.ifBlank { str("displayName", user).orEmpty() }, ids(json["excludeCredentials"]))
    }

    /** The sign-in options of [requestJson]; without `rpId` the relying party is the host of [origin]. */
    fun assertion(requestJson: String, origin: String?): Assertion {
        val json = parse(requestJson)
        val rpId = str("rpId", json) ?: origin?.toHttpUrlOrNull()?.host ?: error("No relying party")
        return Assertion(rpId, ids(json["allowCredentials"]))
    }

    /** The ids of a credential list, each in this object's base64 form so that they compare. */
    private fun ids(list: Any?): List<String> = (list as? JsonArray).orEmpty().mapNotNull { entry ->
        val id = (entry as? JsonObject)?.let { str("id", it) } ?: return@mapNotNull null
        runCatching { base64.encode(base64.decode(id)) }.getOrDefault(id)
    }

    /** The client data JSON the signature covers, as UTF-8 bytes. */
    fun clientData(type: String, challenge: String, origin: String): ByteArray = buildJsonObject {
        put("type", type)
        put("challenge", challenge)
        put("origin", origin)
        put("crossOrigin", false)
    }.toString().encodeToByteArray()

    /**
     * [value] in CBOR: integers, byte strings, text and maps in the order given, as a COSE key
     * and an attestation object need them.
     */
    fun encode(value: Any): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun write(out: ByteArrayOutputStream, value: Any) {
        when (value) {
            is Int -> if (value >= 0) head(out, 0, value.toLong()) else head(out, 1, -1L - value)
            is ByteArray -> { head(out, 2, value.size.toLong()); out.write(value) }
            is String -> value.encodeToByteArray().let { head(out, 3, it.size.toLong()); out.write(it) }
            is Map<*, *> -> {
                head(out, 5, value.size.toLong())
                for ((k, v) in value) { write(out, k!!); write(out, v!!) }
            }
            else -> error("No CBOR form for ${value::class.simpleName}")
        }
    }

    // A major type and its length or value: short values sit in the first byte, longer ones
    // follow in 1, 2 or 4 bytes, so 16 is 0x50 for a byte string and 300 is 0x19 0x01 0x2c.
    private fun head(out: ByteArrayOutputStream, major: Int, n: Long) {
        val type = major shl 5
        when {
            n < 24 -> out.write(type or n.toInt())
            n < 0x100 -> { out.write(type or 24); out.write(n.toInt()) }
            n < 0x10000 -> { out.write(type or 25); out.write((n shr 8).toInt()); out.write(n.toInt() and 0xff) }
            else -> { out.write(type or 26); for (shift in intArrayOf(24, 16, 8, 0)) out.write((n shr shift).toInt() and 0xff) }
        }
    }
}
