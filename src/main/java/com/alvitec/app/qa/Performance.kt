/*
 * Records per-screen frame stats, tracks how many activities are started and how many stops have
 * happened, and writes a perf.screen event when left is called. The frame counters are read and
 * zeroed together under lock, so each visit's numbers stay separate. The started and stops
 * counters and the main handler are also read by the PerformanceRunnable watchdog on another
 * thread. startedAt is claimed by FirstFrameListener.
 */
package com.alvitec.app.qa

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.metrics.performance.JankStats
import com.alvitec.core.system.Qa
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Performance metrics and jank reports. Records `perf.screen` (frame stats per screen
 * visit), `perf.freeze` (main thread blocked 500 ms or more), `perf.tap` (tap answered
 * after more than 100 ms) and `perf.start` (time to the first drawn frame).
 */
class Performance {
    /**
     * Handler on the main looper. Timing and first-frame work is posted through it, and the
     * watchdog posts its probe here to measure blocking.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Count of activities currently started. The watchdog idles while it is zero.
     */
    val started = AtomicInteger(0)
    /**
     * Only ever increases. The watchdog compares it before and after a block to spot a screen stop
     * during that block.
     */
    val stops = AtomicInteger(0)
    /**
     * Guards frames, janky and worstNanos, which left reads and resets as one unit.
     */
    val lock = Any()
    var frames = 0
    var janky = 0
    var worstNanos = 0L
    var attached = false
    /** Start time of the pending first-frame measurement; cleared once that frame is drawn. */
    var startedAt: Long? = null
    var jank: JankStats? = null

    /**
     * Start of the current visit in uptime milliseconds. left measures seconds from it, then moves
     * it to now.
     */
    var visitStart = SystemClock.uptimeMillis()

    val screens = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            started.incrementAndGet()
        }

        override fun onActivityStopped(activity: Activity) {
            started.decrementAndGet()
            stops.incrementAndGet()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Keeps jank tracking in line with the timeline switch, then records the frame
     * stats of the screen [name] that was just left and resets them.
     */
    fun left(name: String) {
        jank?.let { js ->
            val on = Qa.timeline.on
            // Assigned only when it differs, so a flip of the timeline switch takes effect at the
            // next screen change.
            if (on != js.isTrackingEnabled) js.isTrackingEnabled = on
        }
        val now = SystemClock.uptimeMillis()
        val f: Int
        val j: Int
        val w: Long
        // Copying and zeroing in one locked block means no frame is lost or counted in two visits.
        synchronized(lock) { f = frames; j = janky; w = worstNanos; frames = 0; janky = 0; worstNanos = 0 }
        // Example: visitStart 1000 and now 4500 give 3.5 seconds.
        val seconds = (now - visitStart) / 1000.0
        visitStart = now
        // visitStart has already moved, so a visit that is skipped here (timeline off or zero
        // frames) is still not added to the next one.
        if (!Qa.timeline.on || f == 0) return
        val rt = Runtime.getRuntime()
        if (Qa.timeline.on) Qa.timeline.record("perf.screen", buildJsonObject {
            // worstMs truncates nanoseconds, so 16_700_000 becomes 16.
            put("name", name); put("frames", f); put("janky", j); put("worstMs", w / 1_000_000)
            put("seconds", seconds)
            // Java heap in use, rounded down to whole MiB.
            put("javaMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024))
            put("nativeMb", Debug.getNativeHeapAllocatedSize() / (1024 * 1024))
        }, false)
    }
}
