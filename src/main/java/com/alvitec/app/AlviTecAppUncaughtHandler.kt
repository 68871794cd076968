/*
 * Reports an uncaught throwable through wiring.feedback, then forwards it to the previously
 * installed handler, if one is set.
 */
package com.alvitec.app

/** Process-level crash sink: records a fatal event, then hands control back to the prior handler. */
class AlviTecAppUncaughtHandler : Thread.UncaughtExceptionHandler {
    lateinit var wiring: Wiring
    var handler: Thread.UncaughtExceptionHandler? = null

    override fun uncaughtException(thread: Thread, e: Throwable) {
        val h = handler
        val w = wiring
        // A failure while reporting is swallowed so that forwarding still happens.
        runCatching { w.feedback.crash(w.place, e) }
        h?.uncaughtException(thread, e)
    }
}
