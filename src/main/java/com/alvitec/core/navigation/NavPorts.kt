/*
 * What the navigator asks of the rest of the app.
 */
package com.alvitec.core.navigation

/** The navigator's way out to the browser. */
interface NavPorts {
    /** Brings forward what [at] shows, such as its browser tab. */
    fun reveal(at: At)

    /** Whether the browser tab a page entry [at] names is still open. */
    fun open(at: At): Boolean = true
}
