/*
 * Builds a glyph path from the path string s plus a rounded bar that this class appends.
 */
package com.alvitec.app.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

class Letter(val side: Int, val py: Double, val slotY: Double, val legY: List<Double>, val root: Double, val edge: Double, val tip: Double, s: String) {
    /**
     * With even-odd filling, any part of the bar that overlaps filled areas of s is left empty.
     */
    val path: Path = PathParser().apply {
        fun dy(dy: Double) = slotY + dy // y offset from the slot's centre line
        // The bar spans x from 60 to 140 and is 10 units tall, centred on slotY.
        parsePathString(s + "M140,${slotY}C140,${dy(-2.761)},137.761,${dy(-5.0)},135,${dy(-5.0)}L65,${dy(-5.0)}C62.239,${dy(-5.0)},60,${dy(-2.761)},60,${slotY}C60,${dy(2.761)},62.239,${dy(5.0)},65,${dy(5.0)}L135,${dy(5.0)}C137.761,${dy(5.0)},140,${dy(2.761)},140,${slotY}Z")
    }.toPath().apply { fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd }
}
