/*
 * Does one of two jobs depending on kind. Kind 0 is an endless watchdog loop whose target is a
 * Performance. It posts a probe to the main handler, polls every 20 ms until the probe runs, and
 * samples the main thread's stack once 500 ms have passed. Any other kind stamps the current
 * uptime into an AtomicLong target.
 */
package com.alvitec.app.qa

import android.os.Looper
import android.os.SystemClock
import com.alvitec.core.system.Qa
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PerformanceRunnable(private val kind: Int) : Runnable {
    @JvmField var target: Any? = null
    override fun run() {
        val it = target
        when (kind) {
            0 -> {
                val owner = it as Performance
                val main = Looper.getMainLooper().thread
                while (true) {
                    // When the timeline is off or no activity is started, nothing is posted, and
                    // the loop checks again after two seconds.
                    if (!Qa.timeline.on || owner.started.get() == 0) { SystemClock.sleep(2000); continue }
                    val visibleStops = owner.stops.get()
                    val posted = SystemClock.uptimeMillis()
                    val ranAt = AtomicLong(0)
                    // The probe only runs once the main thread reaches it, so ranAt minus posted
                    // is how long the queue was blocked.
                    owner.main.post { ranAt.set(SystemClock.uptimeMillis()) }
                    var trace: List<String>? = null
                    // No deadline: this watchdog only observes, and a freeze can last minutes.
                    // One freeze gives one stack sample.
                    while (ranAt.get() == 0L) {
                        SystemClock.sleep(20)
                        if (trace == null && SystemClock.uptimeMillis() - posted >= 500) {
                            // Only the top 30 frames are kept, taken while the main thread is
                            // still stuck.
                            trace = main.stackTrace.take(30).map { el -> el.toString() }
                        }
                    }
                    // Example: posted 10_000 and ranAt 10_720 give 720 ms, which is recorded if a
                    // trace was taken and no stop occurred.
                    val ms = ranAt.get() - posted
                    // A screen stop during the block invalidates the sample.
                    if (ms >= 500 && owner.started.get() > 0 && owner.stops.get() == visibleStops && trace != null)
                        if (Qa.timeline.on) Qa.timeline.record("perf.freeze", buildJsonObject {
                            put("ms", ms); put("stack", JsonArray(trace.map { JsonPrimitive(it) }))
                        }, false)
                    // Spaces out consecutive probes.
                    SystemClock.sleep(100)
                }
            }
            else -> (it as AtomicLong).set(SystemClock.uptimeMillis())
        }
    }
}
