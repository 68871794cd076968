/*
 * Draws one frame of the animated logo into a Compose DrawScope from a Motion and a time t. The
 * badge disc, the bar, the letters, their trailing legs and the two name words each follow their
 * own timing window. Letters and legs share one pose and a speed-based deform, built as six-entry
 * affine arrays and combined with mul and move. Everything after the disc is drawn inside an alpha
 * layer while it fades in. All lateinit fields must be set before draw is called, and legs must
 * hold one path for every entry of every letter's legY.
 */
package com.alvitec.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

// The logo art, laid out around the design centre (100, 100): badge disc, line, letters
// with their legs, and the name.
class Art {
    /**
     * Kotlin throws if any of these lateinit fields is read by draw before it has been assigned.
     */
    lateinit var letters: List<Letter>
    lateinit var page: Path
    lateinit var rune: Path
    /**
     * Paint for the fade-in layer; draw overwrites its alpha on every frame that needs the layer.
     */
    lateinit var layer: Paint
    // Reused paths for the leg ribbons, one per leg.
    lateinit var legs: List<Path>

    /**
     * Works in design coordinates around (100, 100); clipRect bounds the offscreen layer used
     * while fading.
     */
    fun draw(scope: DrawScope, m: Motion, t: Double, color: Color, clipRect: Rect) {
        with(scope) {
            val timing = m.tm
            val spin = timing.spin
            val pose = m.pose(t)
            // Speed is normalised and capped at 1, so a pose speed of 225 gives 0.5 and any speed
            // above 450 gives 1.
            val speed = min(1.0, pose.v / 450.0)
            val elapsed = t - timing.start

            // A cfg pair is a start and a length, both in units of spinFor, measured from
            // timing.start; smooth receives the fraction of that window already passed.
            fun grow(cfg: Pair<*, *>) =
                smooth((elapsed - (cfg.first as Number).toDouble() * timing.spinFor) / ((cfg.second as Number).toDouble() * timing.spinFor))

            val tile = timing.badge
            // k runs from -1 to 0 across the badge window and is clamped outside it.
            val k = ((elapsed - (tile.first as Number).toDouble() * timing.spinFor) / ((tile.second as Number).toDouble() * timing.spinFor))
                .coerceIn(0.0, 1.0) - 1
            // At k = -1 the radius is 0, at k = -0.5 it is 107.5 (the overshoot), and at k = 0 it
            // settles at 100.
            val r = ((1 + k * k * (2.6 * k + 1.6)) * 100.0).toFloat()          // easeOutBack into the disc
            // Before the badge window the radius is 0, so no disc is drawn.
            if (r > 0) drawCircle(GREY, r, Offset(100f, 100f))

            val alpha = smooth((t - timing.empty) / 0.15).toFloat()
            if (alpha > 0f) {
                // Fade the rest in through a layer until it is fully opaque.
                val layered = alpha < 1f
                // The whole group is drawn into one layer so that overlapping letters, bars and
                // legs fade as a single image; the layer is skipped once alpha reaches 1.
                if (layered) {
                    val canvas = drawContext.canvas
                    layer.alpha = alpha
                    canvas.saveLayer(clipRect, layer)
                }

                val clip = grow(timing.line)
                if (clip > 0) {
                    // The bar's half-height is the pose's distance from the centre less 22: the
                    // radial distance when spinning, otherwise only the vertical offset.
                    val half = if (spin) (hypot(pose.x, pose.y) - 22.0).toFloat()
                               else (abs(pose.y) - 22.0).toFloat()
                    // The bar is turned about the centre by the pose's turn, converted from
                    // radians to degrees and negated.
                    rotate((-pose.turn * 180.0 / PI).toFloat(), Offset(100f, 100f)) {
                        // The bar grows outward from x = 100 to a full width of 120.
                        drawRect(DARK, Offset((100.0 - 60.0 * clip).toFloat(), 100f - half),
                            Size((120.0 * clip).toFloat(), 2f * half))
                    }
                }

                // Each letter with its slot bar, drawn in the letter's placed and deformed frame.
                val slot = grow(timing.slots)
                for (l in letters) {
                    // Both frames are combined so that the letter is deformed by speed and placed
                    // at the current pose.
                    val ds = mul(place(l, pose), deform(l, speed))
                    withTransform({ transform(toMatrix(ds)) }, {
                        // The slot bar is 12 high, centred on the letter's slotY, and grows from x
                        // = 100 to a width of 84.
                        if (slot > 0) drawRect(DARK, Offset((100.0 - 42.0 * slot).toFloat(), (l.slotY - 6.0).toFloat()),
                            Size((84.0 * slot).toFloat(), 12f))
                        drawPath(l.path, TEAL)
                    })
                }

                // How far the leg tips trail behind, interpolated from the motion's lag table.
                val at = t / 0.001
                val lag = m.lag
                // The index is clamped so that li + 1 stays in range; with at = 3.4 the result is
                // travel = lag[3] + 0.4 × (lag[4] − lag[3]). Past either end, travel holds the
                // first or last entry.
                val li = min(lag.size - 2, max(0, at.toInt()))
                val travel = (lag[li + 1] - lag[li]) * (at - li).coerceIn(0.0, 1.0) + lag[li]

                // LEGS: a ribbon 5px either side of a centreline whose far part trails along the
                // motion path, closed with a round cap at the end.
                var legIndex = 0
                for (letter in letters) {
                    val ds = deform(letter, speed)
                    val sign = if (letter.tip > letter.root) 1.0 else -1.0
                    val halfArm = abs(letter.tip - letter.root)
                    val halfGap = abs(letter.edge - letter.root)
                    for (baselineY in letter.legY) {
                        val sides = 16
                        // Seventeen points run evenly from the root to the tip along the letter's
                        // axis.
                        val points = (0..sides).map { i ->
                            val off = i * halfArm / 16.0
                            // Points within halfGap of the root do not trail. Beyond that,
                            // trailing ramps to 1 at the tip. For example, with halfArm 40,
                            // halfGap 10 and off 25, tBar is 0.5^1.5 ≈ 0.35.
                            val tBar = ((off - halfGap) / (halfArm - halfGap)).coerceIn(0.0, 1.0).pow(1.5)
                            val t = tBar * travel
                            // t is the distance this point lags behind the current pose along the
                            // path.
                            val p = when {
                                t < 0.0 && !spin ->
                                    Pose(pose.x, pose.y, pose.turn, 0.0, 0.0, -1.0)
                                // When spinning, a negative lag turns the pose about the centre by
                                // the arc angle −t/radius and adds that angle to its turn.
                                t < 0.0 -> {
                                    val f = -t / hypot(pose.x, pose.y)
                                    Pose(pose.x * cos(f) + pose.y * sin(f),
                                         -pose.x * sin(f) + pose.y * cos(f),
                                         pose.turn + f, 0.0, 0.0, -1.0)
                                }
                                // A lag that reaches back before the path's start continues along
                                // the straight line y = −35 from slide0.
                                pose.s - t <= 0.0 ->
                                    Pose(m.slide0 - (pose.s - t), -35.0, 0.0, 0.0, 0.0, -1.0)
                                else -> {
                                    val s = pose.s - t
                                    // The binary search needs m.s to be non-decreasing; it keeps
                                    // m.s[i0] ≤ s and stops at the two samples that bracket s,
                                    // looking no further than the current pose's index.
                                    var i0 = 0; var i1 = min(m.n, ceil(pose.i).toInt())
                                    while (i1 - i0 > 1) {
                                        val im = (i0 + i1) / 2
                                        if (m.s[im] <= s) i0 = im else i1 = im
                                    }
                                    // When two samples have the same arc length, f is 0, which
                                    // avoids dividing by zero.
                                    val f = if (m.s[i1] > m.s[i0]) (s - m.s[i0]) / (m.s[i1] - m.s[i0]) else 0.0
                                    Pose(m.x[i0] + (m.x[i1] - m.x[i0]) * f, m.y[i0] + (m.y[i1] - m.y[i0]) * f,
                                         m.f[i0] + (m.f[i1] - m.f[i0]) * f, 0.0, 0.0, -1.0)
                                }
                            }
                            // The leg point uses the trailing pose but the current speed deform,
                            // so the legs bend behind the letter.
                            val lp = mul(place(letter, p), ds)
                            val along = sign * off + letter.root
                            // The point (along, baselineY) is mapped through the affine array: x =
                            // a·u + c·v + e and y = b·u + d·v + f.
                            Offset((lp[0] * along + lp[2] * baselineY + lp[4]).toFloat(),
                                   (lp[1] * along + lp[3] * baselineY + lp[5]).toFloat())
                        }
                        val outline = legs[legIndex++]
                        val last = points.size - 1
                        // Unit normals from the neighbouring points.
                        val normals = points.indices.map { i ->
                            val prev = points[max(0, i - 1)]
                            val next = points[min(last, i + 1)]
                            val nx = prev.y - next.y
                            val ny = next.x - prev.x
                            val d = sqrt(ny * ny + nx * nx).let { if (it > 0f) it else 1f }
                            Offset(nx / d, ny / d)
                        }
                        outline.reset()
                        // The outline runs out along the +5 side, around the cap, and back along
                        // the −5 side, which gives a closed ribbon 10 wide.
                        points.forEachIndexed { i, point ->
                            val edge = point + normals[i] * 5f
                            if (i == 0) outline.moveTo(edge.x, edge.y) else outline.lineTo(edge.x, edge.y)
                        }
                        val tipNormal = normals[last]
                        // across is the tip's forward tangent, so the cap bulges past the tip; at
                        // j = 6 (90°) its point lies 5 beyond the tip.
                        val across = Offset(tipNormal.y, -tipNormal.x)
                        for (j in 1 until 12) {           // round cap off the tip
                            val ang = j * PI / 12.0
                            val capPoint = points[last] + normals[last] * (cos(ang) * 5.0).toFloat() +
                                across * (sin(ang) * 5.0).toFloat()
                            outline.lineTo(capPoint.x, capPoint.y)
                        }
                        for (i in last downTo 0) {
                            val edge = points[i] - normals[i] * 5f
                            outline.lineTo(edge.x, edge.y)
                        }
                        outline.close()
                        drawPath(outline, TEAL)
                    }
                }

                // This restore pairs with the saveLayer above, so the name is drawn outside the
                // fading layer.
                if (layered) drawContext.canvas.restore()

                // NAME: page and rune slide together, then settle with a damped wobble.
                val nameAt = timing.nameAt
                val settleAt = nameAt + 0.45
                // While sliding, p = 0.5 gives a gap of 0.5^1.4 × 302 − 2 ≈ 112, falling to −2 at
                // p = 1. The name fades in over the first 30% of the slide.
                val nt = if (t < settleAt) {
                    val p = ((t - nameAt) / 0.45).coerceIn(0.0, 1.0)
                    val squash = if (p > 0.0) (1.0 - p).pow(0.3999999999999999) else 0.0
                    val gap = (1.0 - p).pow(1.4) * 302.0 + -2.0
                    NamePose(gap, squash * 0.06 + 1.0, 1.0, smooth(p / 0.3))
                } else {
                    // At since = 0 the gap is −2, which matches the end of the slide. The wobble
                    // then decays with time constant 0.2, and the scale snap decays with 0.05.
                    val since = t - settleAt
                    val decay = exp(-since / 0.2)
                    val snap = exp(-since / 0.05)
                    val phase = since * 10.471975511965978
                    NamePose((sin(phase) * 15.19484072686943 + cos(phase) * -2.0) * decay,
                        1.0 - 0.06 * snap, snap * 0.036 + 1.0, 1.0)
                }
                val fade = nt.fade
                if (fade > 0.0) {
                    val corner = 2448.0
                    // page moves by −gap and rune by +gap, so the two words close in from opposite
                    // sides.
                    for ((path, side, anchor) in listOf(
                            Triple(page, -1, corner),
                            Triple(rune,  1, 2553.0))) {
                        // Scale each word about its anchor, then shrink and place it.
                        val frame = mul(move(side * nt.gap + 2.3296000000000134, 256.0),
                           mul(doubleArrayOf(0.0384, 0.0, 0.0, 0.0384, 0.0, 0.0),
                           mul(move(anchor, 0.0),
                           mul(doubleArrayOf(nt.sx, 0.0, 0.0, nt.sy, 0.0, 0.0), move(-anchor, 0.0)))))
                        withTransform({ transform(toMatrix(frame)) }, {
                            // The caller's colour is drawn with its alpha replaced by the name
                            // fade.
                            drawPath(path, color.copy(alpha = fade.toFloat()))
                        })
                    }
                }
            }
        }
    }

    companion object {
        // Speed deformation about (100, py): stretch, squash and a skew of up to 5 degrees.
        @JvmStatic
        fun deform(letter: Letter, speed: Double): DoubleArray {
            // At speed 1 a letter widens by 10%, shrinks to 96% height and leans by tan 5°; at
            // speed 0 the matrix is the identity.
            val squash = 1.0 - 0.04 * speed
            val skew = tan(speed * 5.0 * PI / 180.0)
            val py = letter.py
            return mul(move(100.0, py),
                mul(doubleArrayOf(0.1 * speed + 1.0, 0.0, skew * squash, squash, 0.0, 0.0),
                move(-100.0, -py)))
        }

        // Places a letter at the pose, rotated by the pose's turn.
        @JvmStatic
        fun place(letter: Letter, pose: Pose): DoubleArray {
            // The pose offset is scaled by letter.side before being added to the centre.
            val side = letter.side
            val turn = -pose.turn
            // The letter's reference point (100, py) is moved to the origin, rotated by the
            // negated turn, and then moved to the pose.
            return mul(move(pose.x * side + 100.0, side * pose.y + 100.0),
                mul(doubleArrayOf(cos(turn), sin(turn), -sin(turn), cos(turn), 0.0, 0.0),
                move(-100.0, -letter.py)))
        }
    }
}
