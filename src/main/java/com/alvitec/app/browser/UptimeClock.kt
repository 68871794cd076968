package com.alvitec.app.browser

import android.os.SystemClock

/** Uptime in milliseconds, the clock a link chain is timed by. */
internal val UptimeClock: () -> Long = SystemClock::uptimeMillis
