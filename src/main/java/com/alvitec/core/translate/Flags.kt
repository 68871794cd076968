/*
 * Turns a language code, plus an optional country, into a flag emoji. USUAL gives the default
 * country for each supported language, and SPOKEN lists the other countries that a caller's
 * country may select instead. The public of(code, country) normalizes both inputs, picks a region,
 * and passes it to the private of(code), which builds the two regional-indicator characters.
 */
package com.alvitec.core.translate

/** Country flag ([regional indicators][of]) for a language code. */
internal object Flags {
    /**
     * Shifts each letter into the regional-indicator block, so "DE" becomes U+1F1E9 U+1F1EA. It
     * expects uppercase A–Z, because other characters fall outside that block. Character.toChars
     * returns a surrogate pair, which concatToString joins.
     */
    private fun of(code: String): String =
        code.map { Character.toChars(it.code - 'A'.code + 0x1F1E6).concatToString() }
            .joinToString("")

    /** Usual country for a language code: the flag used when no country is
     * named. */
    val USUAL = mapOf(
        "en" to "US", "es" to "ES", "fr" to "FR", "de" to "DE", "it" to "IT",
        "pt" to "PT", "ru" to "RU", "uk" to "UA", "pl" to "PL", "nl" to "NL",
        "sv" to "SE", "no" to "NO", "nb" to "NO", "da" to "DK", "fi" to "FI",
        "cs" to "CZ", "sk" to "SK", "hu" to "HU", "ro" to "RO", "bg" to "BG",
        "el" to "GR", "tr" to "TR", "ar" to "SA", "he" to "IL", "fa" to "IR",
        "hi" to "IN", "bn" to "BD", "ur" to "PK", "zh" to "CN", "ja" to "JP",
        "ko" to "KR", "vi" to "VN", "th" to "TH", "id" to "ID", "ms" to "MY",
        "tl" to "PH", "sr" to "RS", "hr" to "HR", "sl" to "SI", "lt" to "LT",
        "lv" to "LV", "et" to "EE", "ca" to "ES", "eu" to "ES", "gl" to "ES",
        "ga" to "IE", "is" to "IS", "ka" to "GE", "hy" to "AM", "kk" to "KZ",
        "sw" to "KE", "af" to "ZA",
    )

    /** Countries where each language is also spoken, besides the usual one,
     * so the flag can follow a named country (“german in austria” → AT). */
    val SPOKEN = mapOf(
        "en" to setOf("GB", "IE", "CA", "AU", "NZ", "ZA", "IN", "SG", "MT"),
        "es" to setOf("MX", "AR", "CO", "CL", "PE", "VE", "EC", "GT", "CU", "BO", "DO", "HN", "PY", "SV", "NI", "CR", "PA", "UY", "PR", "US"),
        "fr" to setOf("BE", "CH", "CA", "LU", "MC", "SN", "CI"),
        "de" to setOf("AT", "CH", "LI", "LU"),
        "it" to setOf("CH", "SM"),
        "pt" to setOf("BR", "AO", "MZ"),
        "nl" to setOf("BE", "SR"),
        "sv" to setOf("FI"),
        "ru" to setOf("BY", "KZ", "KG"),
        "ar" to setOf("EG", "AE", "MA", "DZ", "TN", "JO", "LB", "IQ", "KW", "QA", "OM", "BH"),
        "zh" to setOf("TW", "HK", "SG"),
        "ca" to setOf("AD"),
        "el" to setOf("CY"),
        "tr" to setOf("CY"),
        "ms" to setOf("SG", "BN"),
        "sw" to setOf("TZ"),
        "ko" to setOf("KP"),
    )

    /** Flag for a language, optionally pinned to a [country] (ISO 2-letter).
     * The country wins when the language is spoken there; an unknown language
     * yields no flag at all. */
    fun of(code: String, country: String?): String? {
        // Keeps only the primary subtag, so "pt-BR" and "zh_TW" become "pt" and "zh". The region
        // in the tag is dropped; only the country argument can choose the flag.
        val lang = code.lowercase().substringBefore('-').substringBefore('_')
        // A language missing from USUAL returns null before the country is looked at.
        val pool = USUAL[lang] ?: return null
        // A country that is not exactly two characters long is treated as absent.
        val cc = country?.uppercase()?.takeIf { it.length == 2 }
        // ("de", "at") gives "AT", which is in SPOKEN[de], so AT is used. ("de", "FR") falls back
        // to DE. ("ja", "US") has no SPOKEN entry, so orEmpty makes it JP. With no country the
        // result is the usual one.
        val region = if (cc == null || cc == pool || cc in SPOKEN[lang].orEmpty()) cc ?: pool else pool
        return of(region)
    }
}
