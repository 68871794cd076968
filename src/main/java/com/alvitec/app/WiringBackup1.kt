/*
 * Returns the current epoch time in milliseconds, read fresh per call.
 */
package com.alvitec.app

internal val backupClock: () -> Long = { System.currentTimeMillis() }
