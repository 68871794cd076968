package com.alvitec.app

/** The current time, read by the sign-in wiring. */
val signInTime: () -> Long = { System.currentTimeMillis() }
