/*
 * The places of the shell that the sheet, commands and settings can send the user to.
 */
package com.alvitec.core.shell

/** A place the shell can show. */
enum class Place {
    History,
    Downloads,
    Passwords,
    Settings,
    Organize,
    Feedback,
}
