/*
 * Also returns System.currentTimeMillis, read at the moment of each call.
 */
package com.alvitec.app

internal val organizeSecondClock: () -> Long = { System.currentTimeMillis() }
