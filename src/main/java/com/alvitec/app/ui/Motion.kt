/*
 * Precomputes a logo's motion path at one-millisecond steps and turns it into poses by time. The
 * init block samples position, angle and arc length, then derives speed from positions, then
 * integrates a spring whose target reads that speed through pose, so these passes must run in that
 * order. Before tm.start, pose returns a straight slide instead of reading the arrays.
 */
package com.alvitec.app.ui

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.ceil

// Logo motion path sampled every millisecond: a damped sway around a radius that
// optionally makes one full turn, plus a spring-lagged signal that follows the speed.
class Motion(val tm: Timing) {

    companion object {
        val FULL by lazy { Motion(Timing(true)) }
        val SHORT by lazy { Motion(Timing(false)) }

        private const val DT = 0.001                    // sample step in seconds
        private const val K = 266.8741030054562         // lag spring stiffness
        private const val C = 10.455220351146831        // lag spring damping
    }

    /**
     * The target is 6% of the path speed, using 450 up to tm.empty, minus a sin² dip that peaks at
     * 3.5 and occurs only with spin, lasting 0.45 s from 72% of the spin past start.
     */
    private fun lagTarget(d: Double): Double {
        val s = tm
        val phase = (d - s.start - s.spinFor * 0.72) / 0.45
        val pulse = if (s.spin && phase > 0 && phase < 1) sin(phase * Math.PI).pow(2.0) else 0.0
        return (if (d <= s.empty) 450.0 else pose(d).v) * 0.06 - pulse * 3.5
    }

    /**
     * There are n + 1 samples, so at can always read i + 1.
     */
    val n = ceil((tm.spinFor + 0.80) / DT).toInt()
    val slide0 = 63.00000000000001
    val x: DoubleArray
    val y: DoubleArray
    val f: DoubleArray
    val v: DoubleArray
    val s: DoubleArray
    val lag: DoubleArray

    init {
        x = DoubleArray(n + 1)
        y = DoubleArray(n + 1)
        f = DoubleArray(n + 1)
        v = DoubleArray(n + 1)
        s = DoubleArray(n + 1)
        for (i in 0..n) {
            val t = i * DT
            val spinT = min(1.0, t / tm.spinFor)
            val angle = if (!tm.spin) 0.0
            else (1 - (4 * spinT + 1) * (1 - spinT).pow(4.0)) * (2 * Math.PI)
            val decay = exp(-t / 0.32)
            val omega = 5.711986642890532 * t
            val vRaw = (sin(omega) * -44.31470446714961 + cos(omega) * slide0) * decay
            // As spinT runs from 0 to 1, the smooth input runs from -3 to 1.
            val rPos = (1 - smooth((spinT - 0.75) / 0.25)) * vRaw
            val spinR = if (!tm.spin) 35.0 else (1 - spinT).pow(6.0) * (12 * spinT * spinT) / 0.01112 + 35
            val ca = cos(angle)
            val sa = sin(angle)
            x[i] = ca * rPos - sa * spinR
            y[i] = sa * -rPos - ca * spinR
            f[i] = angle
            if (i > 0) s[i] = hypot(x[i] - x[i - 1], y[i] - y[i - 1]) + s[i - 1]
        }
        for (i in 0..n) {
            // Central difference; end samples use one-sided neighbours over a single step.
            val a = max(0, i - 1); val b = min(n, i + 1)
            val dx = x[b] - x[a]; val dy = y[b] - y[a]
            v[i] = hypot(dx, dy) / ((b - a) * DT)
        }
        // The lag array is indexed by absolute time from 0, so it also covers the pre-start slide.
        val lagN = ceil((tm.start + tm.spinFor + 0.80) / DT).toInt()
        val track = DoubleArray(lagN + 1)
        var z = lagTarget(0.0); var w = 0.0
        for (i in 0..lagN) {
            track[i] = z
            // Semi-implicit Euler: the velocity updates first, then the position uses the new
            // velocity.
            w += ((lagTarget(i * DT) - z) * K - C * w) * DT
            z += w * DT
        }
        lag = track
    }

    // Linear interpolation between samples at a fractional index.
    fun at(values: DoubleArray, fIndex: Double): Double {
        // Indexes past the end clamp to the last sample; 2.25 gives values[2] plus a quarter of
        // the gap to values[3].
        val i = min(n - 1, max(0, fIndex.toInt()))
        val frac = (fIndex - i).coerceIn(0.0, 1.0)
        return values[i] + (values[i + 1] - values[i]) * frac
    }

    fun pose(t: Double): Pose {
        return when {
            // Here x moves left at 450 per second and s runs negative, reaching slide0 and 0 at
            // start.
            t < tm.start -> Pose(
                (tm.start - t) * 450.0 + slide0, -35.0, 0.0,
                if (t < tm.empty) 0.0 else 450.0, (tm.start - t) * -450.0, -1.0,
            )
            else -> {
                val index = (t - tm.start) / DT
                Pose(at(x, index), at(y, index), at(f, index), at(v, index), at(s, index), index)
            }
        }
    }
}
