/*
 * Holds a Wiring that is assigned after construction; reading it earlier throws.
 */
package com.alvitec.app

// holds the owning Wiring for the browser setup.
internal class BrowserOwner {
    lateinit var wiring: Wiring
}
