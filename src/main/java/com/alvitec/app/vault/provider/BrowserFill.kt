/*
 * A browser on the phone as the password settings list it: whether it lets a third-party
 * autofill service such as AlviTec fill its pages. The settings sort the list by that mode and
 * then by name.
 */
package com.alvitec.app.vault.provider

/** A browser [name]d in the autofill settings, with its [mode] of third-party autofill. */
class BrowserFill(val packageName: String, val name: String, val mode: FillMode)

/** Whether a browser lets a third-party autofill service fill its pages, as it reports it. */
enum class FillMode {
    On,
    Off,
    Unknown,
}
