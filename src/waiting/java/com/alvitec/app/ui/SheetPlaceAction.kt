/*
 * Closes the sheet, then asks the shell for the place chosen by id: 0 is Settings, 1 is Downloads
 * and any other number is Passwords.
 */
package com.alvitec.app.ui

import com.alvitec.core.sheet.Sheet
import com.alvitec.core.shell.Place

/** Opens a place, closing the sheet first. */
private class SheetPlaceAction(
    private val shell: ShellRequests,
    private val sheet: Sheet,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        sheet.close()
        shell.place(
            when (id) {
                0 -> Place.Settings
                1 -> Place.Downloads
                else -> Place.Passwords
            }
        )
    }
}
