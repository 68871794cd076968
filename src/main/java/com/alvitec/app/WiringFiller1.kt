/*
 * Yields milliseconds since the Unix epoch, taken when it is called.
 */
package com.alvitec.app

internal val fillerClock: () -> Long = { System.currentTimeMillis() }
