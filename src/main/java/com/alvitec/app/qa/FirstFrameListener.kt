/*
 * Connects a view's draw pass to a perf.start report. onDraw claims Performance.startedAt and
 * posts a kind 1 timing runnable with it.
 */
package com.alvitec.app.qa

import android.view.View
import android.view.ViewTreeObserver

/** Runs once: reports the first drawn frame after [Performance.startedAt] was set, then removes itself. */
class FirstFrameListener(
    private val kind: String,
    private val view: View,
    private val performance: Performance,
) : ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        val main = performance.main
        val started = performance.startedAt ?: return
        // Cleared before posting, so further draws that come before removal return early and
        // report nothing.
        performance.startedAt = null
        main.postAtFrontOfQueue(
            PerformanceTimingRunnable(1).apply { startMillis = started; text = kind }
        )
        // Removal is deferred to a later main-thread message rather than done during the draw
        // dispatch.
        main.post { view.viewTreeObserver.removeOnDrawListener(this@FirstFrameListener) }
    }
}
