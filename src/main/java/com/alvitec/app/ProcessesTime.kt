package com.alvitec.app

/** The current time, read by the processes wiring. */
val processesTime: () -> Long = { System.currentTimeMillis() }
