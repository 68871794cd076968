/*
 * Holds one code row as mutable fields with value equality over all seven. id, lead and title are
 * lateinit and must be set before equals, hashCode or toString. Since hashCode follows these
 * fields, a row should not be mutated while it keys a hash-based collection.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LeadUi

/** Mutable UI state for one code row. */
class CodeRowUi {
    lateinit var id: String
    lateinit var lead: LeadUi
    lateinit var title: String
    var meta: String? = null
    var code: String? = null
    // Whole seconds left in the current code period.
    var secondsLeft: Int = 0
    // Length of the code period in seconds.
    var period: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CodeRowUi) return false
        return id == other.id && lead == other.lead && title == other.title &&
            meta == other.meta && code == other.code &&
            secondsLeft == other.secondsLeft && period == other.period
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + lead.hashCode()
        result = result * 31 + title.hashCode()
        result = result * 31 + (meta?.hashCode() ?: 0)
        result = result * 31 + (code?.hashCode() ?: 0)
        // Both counters are part of equality, so the same code with 12 versus 11 seconds left
        // gives unequal rows.
        result = result * 31 + secondsLeft
        result = result * 31 + period
        return result
    }

    override fun toString(): String =
        "CodeRowUi(id=$id, lead=$lead, title=$title, meta=$meta, code=$code, " +
            "secondsLeft=$secondsLeft, period=$period)"
}
