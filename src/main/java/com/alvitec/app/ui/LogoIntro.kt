/*
 * Plays a timed logo intro on a full-screen canvas and reports back through a callback once it is
 * done. A frame loop advances a shared time value `t`, and the canvas draws from it. When the
 * timeline ends, or a tap arrives in short mode, the `leaving` flag flips, the whole layer fades
 * to transparent, and only then is `onDone` invoked. The private helpers build 2D affine
 * transforms as six-element arrays and turn them into Compose matrices.
 */
package com.alvitec.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics

import kotlin.math.min

/**
 * Invokes `onDone` once, after the fade-out completes; the fade starts when either the timeline
 * end or a short-mode tap sets `leaving`.
 */
@Composable
fun LogoIntro(short: Boolean, onDone: () -> Unit) {
    // Read during composition, so a theme change recomposes and hands the new value to `drawLogo`.
    val dark = isSystemInDarkTheme()
    // Timeline position in seconds. It is written by the frame loop and never read in this
    // composable's body, so ticking it does not recompose `LogoIntro`.
    val t = remember { mutableDoubleStateOf(0.0) }
    // Set by two independent paths: the timeline finishing, or a tap in short mode. Setting it to
    // true again changes nothing, so the fade effect below is not restarted.
    val leaving = remember { mutableStateOf(false) }
    // Layer alpha. It starts fully opaque and is only ever animated toward 0.
    val fade = remember { Animatable(1f) }
    val motion = if (short) Motion.SHORT else Motion.FULL

    // Advances the timeline by the frame time, at most 50 ms per frame, until the motion ends.
    LaunchedEffect(Unit) {
        // Takes a baseline timestamp first so the first delta measures one frame rather than time
        // since boot.
        var last = withFrameNanos { it }
        // Each pass waits exactly one frame. If `motion.tm.end` is 0 or less, the loop is skipped
        // and `leaving` is set right after the baseline frame.
        while (t.doubleValue < motion.tm.end) {
            val now = withFrameNanos { it }
            // Converts the nanosecond delta to seconds and caps it. A 200 ms stall advances `t` by
            // only 0.05, so a hiccup slows the animation instead of skipping ahead.
            t.doubleValue += min((now - last) / 1e9, 0.05)
            last = now
        }
        leaving.value = true
    }
    // Keyed on the flag so it relaunches when `leaving` turns true. If the effect is cancelled
    // mid-fade, for example because the composable leaves composition, `onDone` is never reached.
    LaunchedEffect(leaving.value) {
        if (leaving.value) {
            fade.animateTo(0f)
            onDone()
        }
    }

    // Remembered without keys, so the path strings are parsed and the `Paint` and `Path` objects
    // are allocated once per instance, not on every frame.
    val art = remember {
        Art().apply {
            letters = listOf(
                Letter(1, 65.0, 65.0, listOf(85.0), 153.0, 160.0, 175.0,
                    "M40,90L40,53.333C40,45.97,45.373,40,52,40L148,40C154.627,40,160,45.97,160,53.333L160,90Z"),
                Letter(-1, 135.0, 135.0, listOf(115.0, 145.0), 47.0, 40.0, 25.0,
                    "M40,110L160,110L160,146.667C160,154.03,154.627,160,148,160L52,160C45.373,160,40,154.03,40,146.667Z"),
            )
            // Parses SVG path data; `toPath()` then yields a Compose `Path` in the string's own
            // coordinate space.
            val vec = PathParser()
            vec.parsePathString(
                "M95 0Q84 0 77 -7.5Q70 -15 70 -25V-675Q70 -686 77 -693Q84 -700 95 -700H375Q458 -700 519.5 -674.5Q581 -649 615.5 -598Q650 -547 650 -469Q650 -392 615.5 -342Q581 -292 519.5 -268Q458 -244 375 -244H256V-25Q256 -15 248.5 -7.5Q241 0 230 0ZM253 -382H370Q413 -382 438.5 -404Q464 -426 464 -471Q464 -509 442 -535Q420 -561 370 -561H253ZM880 10Q826 10 783.5 -10.5Q741 -31 716 -66Q691 -101 691 -145Q691 -216 749 -257.5Q807 -299 903 -314L1028 -333V-347Q1028 -383 1013 -402Q998 -421 958 -421Q930 -421 912.5 -410Q895 -399 885 -380Q876 -367 860 -367H748Q737 -367 731 -373.5Q725 -380 726 -389Q726 -407 739.5 -430.5Q753 -454 781 -477Q809 -500 853 -515Q897 -530 960 -530Q1024 -530 1070 -515Q1116 -500 1145 -473Q1174 -446 1187.5 -409.5Q1201 -373 1201 -329V-25Q1201 -15 1193.5 -7.5Q1186 0 1176 0H1060Q1049 0 1042 -7.5Q1035 -15 1035 -25V-60Q1022 -41 1000 -25Q978 -9 948.5 0.5Q919 10 880 10ZM927 -104Q956 -104 979.5 -116.5Q1003 -129 1016.5 -155.5Q1030 -182 1030 -222V-236L945 -221Q898 -213 876.5 -196.5Q855 -180 855 -158Q855 -141 865 -129Q875 -117 891.5 -110.5Q908 -104 927 -104ZM1569 220Q1492 220 1441.5 200Q1391 180 1361.5 152Q1332 124 1319 96.5Q1306 69 1305 53Q1304 42 1312 34.5Q1320 27 1331 27H1458Q1468 27 1474 32Q1480 37 1484 48Q1490 59 1498 70.5Q1506 82 1521.5 90Q1537 98 1564 98Q1594 98 1614 88.5Q1634 79 1644 57.5Q1654 36 1654 0V-67Q1631 -42 1595 -26.5Q1559 -11 1508 -11Q1457 -11 1418 -26Q1379 -41 1353 -71Q1327 -101 1312.5 -144Q1298 -187 1295 -243Q1294 -269 1295 -296Q1298 -349 1312 -392.5Q1326 -436 1352.5 -466.5Q1379 -497 1418 -513.5Q1457 -530 1508 -530Q1562 -530 1600.5 -509.5Q1639 -489 1664 -458V-495Q1664 -505 1671 -512.5Q1678 -520 1689 -520H1804Q1815 -520 1822.5 -512.5Q1830 -505 1830 -495V-14Q1830 62 1799.5 114Q1769 166 1710.5 193Q1652 220 1569 220ZM1562 -141Q1594 -141 1614 -155Q1634 -169 1643.5 -191Q1653 -213 1654 -238Q1655 -249 1655 -269Q1655 -289 1654 -299Q1653 -325 1643.5 -347Q1634 -369 1614 -382.5Q1594 -396 1562 -396Q1529 -396 1509.5 -382Q1490 -368 1481.5 -344Q1473 -320 1471 -291Q1470 -269 1471 -246Q1473 -217 1481.5 -193Q1490 -169 1509.5 -155Q1529 -141 1562 -141ZM2188 10Q2070 10 2000 -54Q1930 -118 1927 -244Q1927 -251 1927 -262Q1927 -273 1927 -279Q1930 -358 1962.5 -414.5Q1995 -471 2052.5 -500.5Q2110 -530 2187 -530Q2275 -530 2332.5 -495Q2390 -460 2419 -400Q2448 -340 2448 -263V-239Q2448 -228 2441 -221Q2434 -214 2423 -214H2103Q2103 -213 2103 -211Q2103 -209 2103 -207Q2104 -178 2113.5 -154Q2123 -130 2141.5 -116Q2160 -102 2187 -102Q2207 -102 2220.5 -108.5Q2234 -115 2243 -123.5Q2252 -132 2257 -138Q2266 -149 2271.5 -151.5Q2277 -154 2289 -154H2413Q2423 -154 2429.5 -148Q2436 -142 2435 -132Q2434 -115 2418 -91Q2402 -67 2371.5 -43.5Q2341 -20 2295 -5Q2249 10 2188 10ZM2103 -313H2272V-315Q2272 -348 2262.5 -371.5Q2253 -395 2233.5 -408Q2214 -421 2187 -421Q2161 -421 2142 -408Q2123 -395 2113 -371.5Q2103 -348 2103 -315Z")
            page = vec.toPath()
            // A separate parser instance produces an independent path for `rune`, leaving `page`
            // untouched.
            val runeParser = PathParser()
            runeParser.parsePathString(
                "M2578 0Q2567 0 2560 -7.5Q2553 -15 2553 -25V-675Q2553 -686 2560 -693Q2567 -700 2578 -700H2850Q2980 -700 3054 -640.5Q3128 -581 3128 -472Q3128 -401 3094 -352Q3060 -303 3004 -278L3141 -32Q3144 -26 3144 -21Q3144 -13 3137.5 -6.5Q3131 0 3123 0H2990Q2971 0 2962 -9.5Q2953 -19 2949 -27L2835 -247H2733V-25Q2733 -15 2725.5 -7.5Q2718 0 2707 0ZM2733 -389H2848Q2895 -389 2918.5 -412Q2942 -435 2942 -474Q2942 -513 2919.5 -537Q2897 -561 2848 -561H2733ZM3424 10Q3367 10 3322.5 -16Q3278 -42 3253 -92.5Q3228 -143 3228 -216V-495Q3228 -506 3235 -513Q3242 -520 3253 -520H3378Q3389 -520 3396.5 -513Q3404 -506 3404 -495V-222Q3404 -124 3491 -124Q3532 -124 3556.5 -149.5Q3581 -175 3581 -222V-495Q3581 -506 3588 -513Q3595 -520 3606 -520H3731Q3742 -520 3749 -513Q3756 -506 3756 -495V-25Q3756 -15 3749 -7.5Q3742 0 3731 0H3615Q3605 0 3597.5 -7.5Q3590 -15 3590 -25V-63Q3564 -27 3522.5 -8.5Q3481 10 3424 10ZM3899 0Q3888 0 3881 -7.5Q3874 -15 3874 -25V-495Q3874 -506 3881 -513Q3888 -520 3899 -520H4014Q4025 -520 4032.5 -513Q4040 -506 4040 -495V-457Q4065 -488 4107 -509Q4149 -530 4206 -530Q4264 -530 4308.5 -504Q4353 -478 4378.5 -428Q4404 -378 4404 -304V-25Q4404 -15 4397 -7.5Q4390 0 4379 0H4253Q4243 0 4235.5 -7.5Q4228 -15 4228 -25V-298Q4228 -345 4205.5 -370.5Q4183 -396 4139 -396Q4098 -396 4073.5 -370.5Q4049 -345 4049 -298V-25Q4049 -15 4041.5 -7.5Q4034 0 4024 0ZM4757 10Q4639 10 4569 -54Q4499 -118 4496 -244Q4496 -251 4496 -262Q4496 -273 4496 -279Q4499 -358 4531.5 -414.5Q4564 -471 4621.5 -500.5Q4679 -530 4756 -530Q4844 -530 4901.5 -495Q4959 -460 4988 -400Q5017 -340 5017 -263V-239Q5017 -228 5010 -221Q5003 -214 4992 -214H4672Q4672 -213 4672 -211Q4672 -209 4672 -207Q4673 -178 4682.5 -154Q4692 -130 4710.5 -116Q4729 -102 4756 -102Q4776 -102 4789.5 -108.5Q4803 -115 4812 -123.5Q4821 -132 4826 -138Q4835 -149 4840.5 -151.5Q4846 -154 4858 -154H4982Q4992 -154 4998.5 -148Q5005 -142 5004 -132Q5003 -115 4987 -91Q4971 -67 4940.5 -43.5Q4910 -20 4864 -5Q4818 10 4757 10ZM4672 -313H4841V-315Q4841 -348 4831.5 -371.5Q4822 -395 4802.5 -408Q4783 -421 4756 -421Q4730 -421 4711 -408Q4692 -395 4682 -371.5Q4672 -348 4672 -315Z")
            rune = runeParser.toPath()
            // Allocated once here and kept in the remembered `Art`, so the draw phase does not
            // create these objects per frame.
            layer = Paint()
            legs = List(3) { Path() }
        }
    }

    // Alpha is set inside the `graphicsLayer` block, so animating `fade` updates the layer
    // property without recomposing the canvas.
    Canvas(modifier = Modifier.fillMaxSize()
        .graphicsLayer { alpha = fade.value }
        .semantics { }
        .pointerInput(Unit) {
            // Runs once per gesture. Every first down is consumed, even in full mode where the tap
            // otherwise has no effect.
            awaitEachGesture {
                val down = awaitFirstDown()
                down.consume()
                // Only the short intro can be skipped by a tap.
                if (short) {
                    // Triggers the same fade-and-finish path as the timeline end. The frame loop
                    // keeps running, but setting the flag again is a no-op.
                    leaving.value = true
                }
            }
        }) {
        // The state holder `t` is passed rather than its value, so any read of it happens inside
        // the draw scope.
        drawLogo(art, motion, t, dark)
    }
}

/**
 * Draws [art] at the time in [t], its 200-unit design square centred and scaled to half the
 * canvas width; the name is drawn light on a dark theme and dark otherwise.
 */
private fun DrawScope.drawLogo(art: Art, motion: Motion, t: MutableDoubleState, dark: Boolean) {
    val k = size.width * 0.5f / 200f
    withTransform({
        translate(center.x - 100f * k, center.y - 100f * k)
        scale(k, k, Offset.Zero)
    }) {
        art.draw(this, motion, t.doubleValue, if (dark) Color.White else DARK, Rect(0f, 0f, 200f, 300f))
    }
}

// Affine transforms are stored as [a, b, c, d, e, f]: x' = a*x + c*y + e, y' = b*x + d*y + f.
internal fun move(x: Double, y: Double): DoubleArray = doubleArrayOf(1.0, 0.0, 0.0, 1.0, x, y)

// Composes two affine transforms; the result applies b first, then a.
internal fun mul(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
    a[2] * b[1] + a[0] * b[0],
    b[1] * a[3] + b[0] * a[1],
    a[2] * b[3] + a[0] * b[2],
    b[3] * a[3] + b[2] * a[1],
    a[2] * b[5] + a[0] * b[4] + a[4],
    a[3] * b[5] + a[1] * b[4] + a[5],
)

/**
 * Fills a 4×4 column-major matrix that starts as identity. `a`,`b` go in the first column (0, 1),
 * `c`,`d` in the second (4, 5), and the translation in the fourth (12, 13). The z row and column
 * stay identity, so the transform remains purely 2D.
 */
internal fun toMatrix(m: DoubleArray): Matrix {
    val out = Matrix()
    out.values[0] = m[0].toFloat()
    out.values[1] = m[1].toFloat()
    out.values[4] = m[2].toFloat()
    out.values[5] = m[3].toFloat()
    out.values[12] = m[4].toFloat()
    out.values[13] = m[5].toFloat()
    return out
}

// Quintic smoothstep of x clamped to [0, 1].
fun smooth(x: Double): Double { val v = x.coerceIn(0.0, 1.0); return v * v * v * (v * (6 * v - 15) + 10) }

/**
 * The `Color(Long)` value is packed as 0xAARRGGBB, so the leading FF makes it fully opaque; the
 * same holds for the two colors below.
 */
val TEAL = Color(0xFF80DED9)

val DARK = Color(0xFF0C120C)

val GREY = Color(0xFF6D7275)
