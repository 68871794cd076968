/*
 * Builds the app's Material 3 text styles and corner shapes from two bundled variable fonts. flex
 * makes a Font entry whose wght axis is set to the same value as its declared weight, so one font
 * file serves several weights. style wraps SansFlex with zero letter spacing, and prTypography is
 * made entirely from it. The row and secret extensions add two styles outside the Material slots,
 * and prShapes sets the corner radii.
 */
package com.alvitec.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvitec.browser.R

/** Variable Fonts mit wght-Achse. */
fun flex(weight: Int) = Font(
    R.font.google_sans_flex, FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Every weight prTypography asks for is 400 or 500, so these two entries cover all of them.
 */
val SansFlex = FontFamily(flex(400), flex(500))

/**
 * Only a 400 entry exists, and secret uses this family without setting a weight.
 */
val SansCode = FontFamily(
    Font(R.font.google_sans_code, FontWeight.Normal,
         variationSettings = FontVariation.Settings(FontVariation.weight(400))),
)

// Gewicht 400, sofern kein anderes angegeben ist.
private fun style(size: Int, line: Int, weight: Int = 400) = TextStyle(
    fontFamily = SansFlex,
    fontWeight = FontWeight(weight),
    fontSize = size.sp, lineHeight = line.sp, letterSpacing = 0.sp,
)

/**
 * Each slot is style(size sp, line height sp, weight). For example, titleLarge gives 22 sp text on
 * 28 sp lines at weight 500, and bodyLarge gives 15/20 at 400, which row then raises to 500.
 */
val prTypography = Typography(
    displayLarge = style(57, 64),
    displayMedium = style(45, 52),
    displaySmall = style(36, 44, 500),
    headlineLarge = style(32, 40),
    headlineMedium = style(28, 36),
    headlineSmall = style(24, 32, 500),
    titleLarge = style(22, 28, 500),
    titleMedium = style(16, 24, 500),
    titleSmall = style(14, 20, 500),
    bodyLarge = style(15, 20),
    bodyMedium = style(14, 20),
    bodySmall = style(13, 16),
    labelLarge = style(14, 20, 500),
    labelMedium = style(12, 16, 500),
    labelSmall = style(11, 16, 500),
)

/** Die Zeile — Gewicht 500, eine Stufe über dem Fließtext. */
val Typography.row: TextStyle get() = bodyLarge.copy(fontWeight = FontWeight(500))

/** Das Geheimnis: Google Sans Code, eine Stufe größer als der Fließtext, 16/20 sp. */
val Typography.secret: TextStyle get() =
    TextStyle(fontFamily = SansCode, fontSize = 16.sp, lineHeight = 20.sp)

/**
 * Corner radii grow from 4 dp to 28 dp across the five Material size slots.
 */
val prShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp),
)
