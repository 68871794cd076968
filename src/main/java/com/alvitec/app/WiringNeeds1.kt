/*
 * Returns the system wall-clock reading in milliseconds on every call.
 */
package com.alvitec.app

internal val needsClock: () -> Long = { System.currentTimeMillis() }
