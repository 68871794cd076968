/*
 * Maps a fixed kind number to one sheet effect on invoke: history with a flag, a preset typed
 * query, or opening the sheet.
 */
package com.alvitec.app.ui

import com.alvitec.core.sheet.Sheet

/** A click action on the sheet. */
internal class SheetAction(private val sheet: Sheet, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> sheet.history(false)
            1 -> sheet.type("100 US dollars in euros")
            2 -> sheet.type("Compare Kindle and Kobo")
            // Opens the sheet with no picked line, notice or answer, and keeps every other field
            // of the current value.
            3 -> sheet.current.value =
                sheet.current.value.copy(open = true, picked = null, notice = null, answer = null)
            4 -> sheet.history(true)
            5 -> sheet.history(false)
            else -> sheet.type("youtube")
        }
    }
}
