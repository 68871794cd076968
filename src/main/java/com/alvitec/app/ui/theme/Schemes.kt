/*
 * The fixed palettes a user can pick instead of the wallpaper's colors: Moss, Clay, Plum, Slate
 * and Ink, each a light and a dark Material 3 scheme. Each scheme names its primary, secondary
 * and tertiary colors with their containers, and its surface; Material fills the other roles from
 * its baseline.
 */
package com.alvitec.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

/** The light and dark scheme of every fixed palette, read by the theme's colorScheme. */
object Schemes {
    val mossLight = light(0xFF3D6B4F, 0xFF506352, 0xFF3A6470, 0xFFF6FBF3)
    val mossDark = dark(0xFFA2D3B1, 0xFFB7CCB8, 0xFFA2CDDB, 0xFF101510)
    val clayLight = light(0xFF8F4C38, 0xFF77574E, 0xFF6C5D2F, 0xFFFFF8F6)
    val clayDark = dark(0xFFFFB5A0, 0xFFE7BDB2, 0xFFD8C58D, 0xFF1A110F)
    val plumLight = light(0xFF73518A, 0xFF665A6F, 0xFF805158, 0xFFFFF7FE)
    val plumDark = dark(0xFFE0B8F9, 0xFFD0C1DA, 0xFFF3B7BF, 0xFF161218)
    val slateLight = light(0xFF3F5F90, 0xFF565F71, 0xFF705575, 0xFFF9F9FF)
    val slateDark = dark(0xFFA8C8FF, 0xFFBEC6DC, 0xFFDDBCE0, 0xFF111318)
    val inkLight = light(0xFF3B3B3B, 0xFF5E5E5E, 0xFF4A4A5A, 0xFFFCFCFC)
    val inkDark = dark(0xFFE2E2E2, 0xFFC6C6C6, 0xFFC8C6DA, 0xFF131313)

    // A light scheme: dark accents on pale containers over a near-white surface.
    private fun light(primary: Long, secondary: Long, tertiary: Long, surface: Long): ColorScheme = lightColorScheme(
        primary = Color(primary), onPrimary = Color.White,
        primaryContainer = Color(primary).copy(alpha = 0.16f).compositeOver(Color(surface)),
        secondary = Color(secondary), onSecondary = Color.White,
        secondaryContainer = Color(secondary).copy(alpha = 0.16f).compositeOver(Color(surface)),
        tertiary = Color(tertiary), onTertiary = Color.White,
        tertiaryContainer = Color(tertiary).copy(alpha = 0.16f).compositeOver(Color(surface)),
        surface = Color(surface), background = Color(surface),
    )

    // A dark scheme: pale accents on deep containers over a near-black surface.
    private fun dark(primary: Long, secondary: Long, tertiary: Long, surface: Long): ColorScheme = darkColorScheme(
        primary = Color(primary), onPrimary = Color(surface),
        primaryContainer = Color(primary).copy(alpha = 0.24f).compositeOver(Color(surface)),
        secondary = Color(secondary), onSecondary = Color(surface),
        secondaryContainer = Color(secondary).copy(alpha = 0.24f).compositeOver(Color(surface)),
        tertiary = Color(tertiary), onTertiary = Color(surface),
        tertiaryContainer = Color(tertiary).copy(alpha = 0.24f).compositeOver(Color(surface)),
        surface = Color(surface), background = Color(surface),
    )
}
