/*
 * Evaluates to the current epoch milliseconds each time it is invoked.
 */
package com.alvitec.app

internal val memoryClock: () -> Long = { System.currentTimeMillis() }
