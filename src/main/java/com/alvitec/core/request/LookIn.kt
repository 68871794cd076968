/*
 * The one place the reader chose for an answer to be looked up in.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

/** Where an answer is looked for: the page, copied text, passwords, history, the web or the app. */
@Serializable
enum class LookIn {
    Page,
    Copied,
    Passwords,
    History,
    Web,
    AlviTec,
}
