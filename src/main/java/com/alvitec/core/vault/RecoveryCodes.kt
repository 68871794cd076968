/*
 * Detects notes that mention recovery codes and pulls the codes out of single lines of such notes.
 * A caller can test the text with names, then run lineCodes on each line. The regexes are shared,
 * stateless values. lineCodes rejects a whole line if any token fails the length, digit or shape
 * checks.
 */
package com.alvitec.core.vault

/**
 * Recognising recovery codes in a note. [names] tells whether the text talks
 * about recovery codes; [lineCodes] pulls the codes out of a single line, or
 * yields nothing if any candidate does not look like a code.
 */
object RecoveryCodes {

    val kind = Regex("recovery|backup|scratch|emergency|recuperaci[oó]n|respaldo")
    val code = Regex("\\bcodes?\\b|c[oó]digos?")
    val recoveryKey = Regex("recovery key")
    /** List numbering or a bullet at the start of the line. */
    val marker = Regex("^([0-9]{1,2}[.)]|[-*•])\\s+")
    /** Table cell separators: 2+ spaces, a tab, a comma, or a semicolon. */
    val cellSplit = Regex("\\s{2,}|\\t|[,;]")
    /** Letters and digits, optionally grouped by single spaces or hyphens. */
    val shape = Regex("[A-Za-z0-9]+([ -][A-Za-z0-9]+)*")

    /**
     * True for "recovery key" alone, or when both a kind word and a code word appear anywhere in
     * the text; matching is case-sensitive.
     */
    fun names(s: String): Boolean =
        recoveryKey.containsMatchIn(s) || (kind.containsMatchIn(s) && code.containsMatchIn(s))

    /** Every code a line lists, or empty if anything doesn't add up. */
    fun lineCodes(s: String): List<String> {
        val t = s.trim()
        val body = t.replace(marker, "") // enumeration markers: "1." "31." "- " "•"
        if (body.isEmpty()) return emptyList()

        // Split into table cells, then into space-separated words.
        val codes: List<String> = body.split(cellSplit).map { it.trim() }.filter { it.isNotEmpty() }
            .flatMap { o ->
            val parts = o.split(' ').filter { it.isNotEmpty() }
            // Two or three digit-only groups separated by spaces form one code;
            // anything else yields each word separately.
            if (parts.size in 2..3 && parts.all { g -> g.all { it.isDigit() } }) listOf(parts.joinToString(" ")) else parts
        }
        if (codes.isEmpty()) return emptyList()

        for (code in codes) {
            val n = code.length
            // Each code needs 4 to 40 characters and at least one digit, and must match shape. For
            // example, "ab12" passes and "abcd" fails, while "12 34 56" is joined into one
            // 8-character code and passes.
            if (n < 4 || n >= 41 || !code.any { it.isDigit() } || !shape.matches(code)) return emptyList()
        }
        return codes
    }
}
