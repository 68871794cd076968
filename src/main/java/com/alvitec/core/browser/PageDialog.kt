/*
 * Describes a dialog raised by a page; Kind separates alert, confirm and prompt, and defaultText
 * may be null.
 */
package com.alvitec.core.browser

// A dialog the page opened, with its message and, if any, the default text
// it offers.
data class PageDialog(val kind: Kind, val message: String, val defaultText: String?) {
    enum class Kind { Alert, Confirm, Prompt, Leave }
}
