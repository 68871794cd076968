/*
 * A function value wrapping System.currentTimeMillis that yields epoch milliseconds.
 */
package com.alvitec.app

internal val codesClock: () -> Long = { System.currentTimeMillis() }
