/*
 * Helpers for turning leads into prefixed string keys and for folding text to lowercase with
 * accents stripped, so differently written strings compare equal; and the text helpers of the
 * index, which split a query into terms and keep a document's phrases below its first line.
 */
package com.alvitec.core.request

import java.util.Locale

// Accented lowercase letters mapped to their plain ASCII base letter
private val folds = mapOf(
    'á' to 'a', 'à' to 'a', 'â' to 'a', 'ä' to 'a', 'ã' to 'a', 'å' to 'a',
    'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e',
    'í' to 'i', 'ì' to 'i', 'î' to 'i', 'ï' to 'i',
    'ó' to 'o', 'ò' to 'o', 'ô' to 'o', 'ö' to 'o', 'õ' to 'o', 'ø' to 'o',
    'ú' to 'u', 'ù' to 'u', 'û' to 'u', 'ü' to 'u',
    'ñ' to 'n', 'ç' to 'c', 'ý' to 'y', 'ÿ' to 'y',
)

/** separates words: any run of characters that are neither letters nor digits */
private val split = Regex("[^\\p{L}\\p{N}]+")

/**
 * Picks the prefix from the concrete Lead subtype, so a Lead.Site whose site is x yields site:x.
 */
internal fun encode(lead: Lead): String =
    when (lead) {
        is Lead.Icon -> "icon:" + lead.name
        is Lead.Site -> "site:" + lead.site
        is Lead.Mark -> "mark:" + lead.icon
    }

/**
 * Lowercases with Locale.ROOT first so lookups see the same lowercase forms whatever the device
 * locale, then replaces each char found in folds and keeps all others, e.g. ÀBC becomes abc.
 */
fun fold(str: String): String {
    val sb = StringBuilder(str.length)
    for (c in str.lowercase(Locale.ROOT)) sb.append(folds[c] ?: c)
    return sb.toString()
}

/** the folded query split into its non-empty terms. */
fun String.terms(): ArrayList<String> {
    // `fold` and `split` decide the normalising and the separators. Empty pieces, such as those
    // from leading or repeated separators, are dropped.
    val tokens = split.split(fold(this))
    return tokens.filterTo(ArrayList()) { it.isNotEmpty() }
}

/** true when every given term is the start of some term of the query. */
fun named(s: String, termValues: List<String>): Boolean {
    // Example: with query terms [new, york], the given terms [ne, yo] each prefix one term, so the
    // result is true. With [ne, x] the result is false. An empty term list is always true, even
    // for an empty query.
    val queryTerms = s.terms()
    for (term in termValues) {
        if (queryTerms.isEmpty()) return false
        if (queryTerms.none { it.startsWith(term) }) return false
    }
    return true
}

/** the non-blank lines after the first. */
fun phrases(s: String?): List<String> {
    // Example: "title\nfoo\n\nbar" gives [foo, bar]. A null or single-line string gives an empty
    // list.
    return s?.split('\n')?.drop(1)?.filter { it.isNotBlank() } ?: emptyList()
}

/** the first line, flattened to one line, followed by the phrases. */
fun text(s: String, phrases: List<String>): String {
    // Example: text("a\nb", [c]) gives "a b\nc". With no phrases, only the flattened line is
    // returned.
    return (listOf(s.replace('\n', ' ')) + phrases).joinToString("\n")
}
