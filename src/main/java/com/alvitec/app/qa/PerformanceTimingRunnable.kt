/*
 * Turns a start time into an event. Kind 0 makes a perf.tap, with text as the label and a 100 ms
 * threshold. Any other kind makes a perf.start, with text as the start kind. Both measure the
 * uptime elapsed until the runnable runs.
 */
package com.alvitec.app.qa

import android.os.SystemClock
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PerformanceTimingRunnable(private val kind: Int) : Runnable {
    @JvmField var startMillis: Long = 0
    @JvmField var text: String = ""
    override fun run() = when (kind) {
        0 -> {
            // Example: startMillis 5000 and a run at 5140 give 140 ms, which is recorded. Exactly
            // 100 ms is not.
            val ms = SystemClock.uptimeMillis() - startMillis
            // Only when slower than 100 ms, so a healthy app records nothing.
            val timeline = Qa.timeline
            if (ms > 100 && timeline.on) timeline.record("perf.tap", buildJsonObject {
                put("label", text); put("ms", ms)
            }, false)
            Unit
        }
        else -> {
            // Time from the start to the first drawn frame.
            val ms = SystemClock.uptimeMillis() - startMillis
            val timeline = Qa.timeline
            if (timeline.on) timeline.record("perf.start", buildJsonObject {
                put("kind", text); put("ms", ms)
            }, false)
            Unit
        }
    }
}
