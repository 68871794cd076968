package com.alvitec.app

/** The current time, read by the saving wiring. */
val savingTime: () -> Long = { System.currentTimeMillis() }
