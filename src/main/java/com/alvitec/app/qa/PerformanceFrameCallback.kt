/*
 * On the next frame after a tap, posts a kind 0 PerformanceTimingRunnable at the front of the main
 * queue, carrying the tap's start time and label.
 */
package com.alvitec.app.qa

import android.view.Choreographer

/** A frame after the tap = the UI update that the tap triggered is on screen. */
class PerformanceFrameCallback(
    private var performance: Performance,
    private var startMillis: Long,
    private var label: String,
) : Choreographer.FrameCallback {
    override fun doFrame(t: Long) {
        performance.main.postAtFrontOfQueue(
            PerformanceTimingRunnable(0).apply { startMillis = this@PerformanceFrameCallback.startMillis; text = label }
        )
    }
}
