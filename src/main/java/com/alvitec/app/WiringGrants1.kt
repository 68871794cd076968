/*
 * Gives the system's current time in epoch milliseconds on every invocation.
 */
package com.alvitec.app

internal val grantsClock: () -> Long = { System.currentTimeMillis() }
