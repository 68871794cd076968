/*
 * Each invocation returns the wall-clock time as milliseconds since the epoch.
 */
package com.alvitec.app

internal val feedbackDraftsClock: () -> Long = { System.currentTimeMillis() }
