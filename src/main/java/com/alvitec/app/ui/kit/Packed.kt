/*
 * KitInk and BarColors are Java classes that keep their colors in Color's packed long form. These
 * helpers build them from theme colors and read a packed field back as a Color, so the Kotlin
 * callers can pass and use plain Colors: `KitInk(c.surface, ...)`, `ink.text.color`.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.graphics.Color

/** The packed long form of this color, as KitInk and BarColors hold it. */
val Color.packed: Long get() = value.toLong()

/** The color whose packed long form this is. */
val Long.color: Color get() = Color(toULong())

/** A [KitInk] from five theme colors, in its constructor's order. */
fun KitInk(ground: Color, text: Color, second: Color, live: Color, rule: Color): KitInk =
    KitInk(ground.packed, text.packed, second.packed, live.packed, rule.packed)

/** A [BarColors] from three theme colors, in its constructor's order. */
fun BarColors(band: Color, ink: Color, text: Color): BarColors = BarColors(band.packed, ink.packed, text.packed)

/** Whether two packed colors are the same color; the Java classes' equals compares through it. */
fun same(a: Long, b: Long): Boolean = a == b

/** A packed color's text form, as Color prints it; the Java classes' toString uses it. */
fun colorText(packed: Long): String = packed.color.toString()
