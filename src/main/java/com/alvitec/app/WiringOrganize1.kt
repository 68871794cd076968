/*
 * Calling this returns the current milliseconds since the Unix epoch.
 */
package com.alvitec.app

internal val organizeClock: () -> Long = { System.currentTimeMillis() }
