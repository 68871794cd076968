/*
 * Reads the system clock on each call and returns epoch milliseconds.
 */
package com.alvitec.app

internal val browserClock: () -> Long = { System.currentTimeMillis() }
