/*
 * Returns localNow's String, computed anew each time it is invoked.
 */
package com.alvitec.app

import com.alvitec.app.system.localNow

internal val organizeLocalNow: () -> String = { localNow() }
