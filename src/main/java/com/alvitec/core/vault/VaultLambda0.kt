/*
 * Implements many small conversions in one function class, where the constructor id picks the
 * branch. The branches configure JSON builders, format items, bytes and custom fields as text, map
 * slots to flags or key lists, and turn draft sites into (title, host) pairs and then into
 * shortcuts. Each branch casts its argument to the type it expects, so passing the wrong type for
 * an id throws a ClassCastException.
 */
package com.alvitec.core.vault

import kotlinx.serialization.json.JsonBuilder
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Shared function object; [classId] selects which of the vault's small lambdas runs. */
@OptIn(ExperimentalEncodingApi::class)
class VaultLambda0(private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        // Any id not matched below, including negative ones or ids above 28, falls to the final
        // branch, which formats a CustomField.
        return when (classId) {
            // Decoding ignores unknown keys and encoding leaves out default values; the branch
            // returns Unit because it is used as a builder block.
            0 -> {
                (p0 as JsonBuilder).run {
                    ignoreUnknownKeys = true
                    encodeDefaults = false
                }
                Unit
            }
            1 -> {
                p0 as String
                Unit
            }
            2 -> {
                // Builds four tab-separated columns: id, title, service (empty when null) and the
                // space-joined web logins, so a null service still leaves an empty column between
                // two tabs.
                val item = p0 as ItemMeta
                listOf(
                    item.id,
                    item.title,
                    item.service ?: "",
                    item.sites.map { it.site }.filter { !it.startsWith("androidapp://") }.joinToString(" "),
                ).joinToString("\t")
            }
            // Masking with 0xff maps the signed byte into 0..255 before the hex conversion, so
            // byte -1 becomes "ff" rather than "-1".
            3 -> (p0 as Byte).toInt()
                .and(0xff)
                .toString(16)
                .padStart(2, '0')
            // Stricter than id 0 in what it accepts: lenient parsing, invalid values coerced to
            // defaults, no explicit nulls, and indented output.
            4 -> {
                (p0 as JsonBuilder).run {
                    ignoreUnknownKeys = true
                    isLenient = true
                    coerceInputValues = true
                    explicitNulls = false
                    encodeDefaults = false
                    prettyPrint = true
                }
                Unit
            }
            5 -> Base64.encode(p0 as ByteArray)
            6 -> (p0 as MatchResult).range.first
            7 -> {
                val slot = p0 as Slot
                // Username always yields two fixed identity keys; any other slot yields at most
                // one, and yields an empty list when Handles.part returns null.
                if (slot == Slot.Username) listOf("identity.email", "identity.phone")
                else listOfNotNull(Handles.part(Kind.Identity, slot))
            }
            8 -> when (p0 as Slot) {
                Slot.Password, Slot.NewPassword -> true
                else -> false
            }
            9 -> when (p0 as Slot) {
                Slot.CardNumber -> true
                else -> false
            }
            10 -> (p0 as Slot).identity
            11 -> {
                p0 as Slot
                false
            }
            12 -> (p0 as MatchResult).value
            13 -> (p0 as String) !in Filler.SPOKEN
            14 -> {
                val d = p0 as Draft
                d.kind == Kind.Login && d.title.isNotBlank()
            }
            15 -> {
                val d = p0 as Draft
                d.sites
                    .filterNot { it.site.startsWith("androidapp://") }
                    .map { d.title.trim() to it.site }
            }
            16 -> (p0 as Pair<*, *>).second as String?
            17 -> {
                val (name, host) = p0 as Pair<*, *>
                val title = "Open ${name as String?}"
                val url = "https://${host as String?}/"
                Shortcut().apply {
                    this.title = title
                    this.url = url
                }
            }
            18 -> (p0 as ItemMeta).passwordTag
            19 -> (p0 as ItemMeta).totpTag
            20 -> (p0 as Int) + 1
            // Same as id 3, but the hex digits are uppercased.
            21 -> (p0 as Byte).toInt()
                .and(0xff)
                .toString(16)
                .padStart(2, '0')
                .uppercase()
            22 -> (p0 as Map.Entry<*, *>).key == null
            // A null key gives null rather than throwing.
            23 -> ((p0 as Map.Entry<*, *>).key as String?)?.lowercase()
            24 -> {
                val q = p0 as QuestionLogin
                "to ${q.site} as ${q.who}"
            }
            25 -> (p0 as Byte).toInt()
                .and(0xff)
                .toString(16)
                .padStart(2, '0')
            26 -> (p0 as Holds).key
            27 -> {
                p0 as String
                null
            }
            28 -> (p0 as ItemSite).site
            else -> {
                val field = p0 as CustomField
                "${field.name}: ${field.value}"
            }
        }
    }
}
