/*
 * A no-argument lambda that returns System.currentTimeMillis at call time.
 */
package com.alvitec.app

internal val lookupClock: () -> Long = { System.currentTimeMillis() }
