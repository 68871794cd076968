/*
 * Holds a mutable, nullable Wiring reference, empty until a caller assigns it.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring

class NavigatorPorts {
    var wiring: Wiring? = null
}
