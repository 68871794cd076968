/*
 * A clock function that returns epoch milliseconds when it is invoked.
 */
package com.alvitec.app

internal val preparationClock: () -> Long = { System.currentTimeMillis() }
