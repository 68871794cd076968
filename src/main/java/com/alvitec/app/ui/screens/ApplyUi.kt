/*
 * Carries the apply result as display strings and an enabled flag, with equality and hashing over
 * all five fields, so two results built from the same values compare equal.
 */
package com.alvitec.app.ui.screens

/** Result of the apply phase, flattened into strings Compose can show directly. */
class ApplyUi(
    val label: String,
    val line: String,    // full status line
    val glyph: String?,
    val why: String?,
    val enabled: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplyUi) return false
        return label == other.label && line == other.line && glyph == other.glyph &&
            enabled == other.enabled && why == other.why
    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        result = result * 31 + line.hashCode()
        // Null glyph and why both hash as 0, which matches equals treating two nulls as equal.
        result = result * 31 + (glyph?.hashCode() ?: 0)
        result = result * 31 + enabled.hashCode()
        result = result * 31 + (why?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ApplyUi(label=$label, line=$line, glyph=$glyph, enabled=$enabled, why=$why)"
}
