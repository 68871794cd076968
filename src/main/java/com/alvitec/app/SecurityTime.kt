package com.alvitec.app

/** The current time, read by the security wiring. */
val securityTime: () -> Long = { System.currentTimeMillis() }
