/*
 * Builds the Material 3 theme and draws icons from a symbol font. A palette choice and a
 * brightness resolve to one ColorScheme, either from the system's wallpaper-derived colour
 * resources or from the fixed pairs in Schemes, and AlviTecTheme hands that scheme, with the
 * app's typography, shapes and expressive motion, to MaterialExpressiveTheme for everything inside
 * it. Symbol writes an icon's name as text in the symbol font, which the font turns into one
 * ligature glyph, and centres that glyph's ink in a square canvas. Three file-level caches (the
 * typeface, whether each name has a glyph, and each glyph's ink bounds) are filled on first use
 * and shared by every Symbol for the life of the process.
 */
package com.alvitec.app.ui

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat

import com.alvitec.app.ui.theme.Schemes
import com.alvitec.app.ui.theme.prShapes
import com.alvitec.app.ui.theme.prTypography
import com.alvitec.browser.R
import com.alvitec.core.system.Theme

import java.util.HashMap

/** The palettes a user can pick: the system's own colours or one of the fixed pairs. */
enum class ThemeChoice { Material, Moss, Clay, Plum, Slate, Ink }

/** Whether the app draws light, dark, or as the device does. */
enum class Brightness { Light, Dark, System }

/** The palette stored in [theme], by name; an unset or unknown name gives Material. */
fun themeChoice(theme: Theme): ThemeChoice =
    ThemeChoice.entries.firstOrNull { it.name == theme.choice } ?: ThemeChoice.Material

/** The brightness stored in [theme], by name; an unset or unknown name follows the device. */
fun brightness(theme: Theme): Brightness =
    Brightness.entries.firstOrNull { it.name == theme.brightness } ?: Brightness.System

/** The colour scheme to draw with: a named palette at a brightness. */
@Composable
fun colorScheme(choice: ThemeChoice, dark: Boolean): ColorScheme = when (choice) {
    // Material You: the system's own colours, generated from the wallpaper.
    ThemeChoice.Material -> {
        // The context is read inside this branch, so only the Material choice looks up system
        // colours; every role below is fetched again with getColor each time this function runs.
        val ctx = LocalContext.current
        // Most roles take the resource of the same brightness, but the inverse roles take the
        // opposite one: in the dark scheme inversePrimary reads system_primary_light and
        // inverseSurface reads system_surface_light, and the light scheme mirrors this. The fixed
        // roles read the same resources in both branches.
        if (dark) darkColorScheme(
            primary = Color(ctx.getColor(android.R.color.system_primary_dark)),
            onPrimary = Color(ctx.getColor(android.R.color.system_on_primary_dark)),
            primaryContainer = Color(ctx.getColor(android.R.color.system_primary_container_dark)),
            onPrimaryContainer = Color(ctx.getColor(android.R.color.system_on_primary_container_dark)),
            inversePrimary = Color(ctx.getColor(android.R.color.system_primary_light)),
            secondary = Color(ctx.getColor(android.R.color.system_secondary_dark)),
            onSecondary = Color(ctx.getColor(android.R.color.system_on_secondary_dark)),
            secondaryContainer = Color(ctx.getColor(android.R.color.system_secondary_container_dark)),
            onSecondaryContainer = Color(ctx.getColor(android.R.color.system_on_secondary_container_dark)),
            tertiary = Color(ctx.getColor(android.R.color.system_tertiary_dark)),
            onTertiary = Color(ctx.getColor(android.R.color.system_on_tertiary_dark)),
            tertiaryContainer = Color(ctx.getColor(android.R.color.system_tertiary_container_dark)),
            onTertiaryContainer = Color(ctx.getColor(android.R.color.system_on_tertiary_container_dark)),
            background = Color(ctx.getColor(android.R.color.system_background_dark)),
            onBackground = Color(ctx.getColor(android.R.color.system_on_background_dark)),
            surface = Color(ctx.getColor(android.R.color.system_surface_dark)),
            onSurface = Color(ctx.getColor(android.R.color.system_on_surface_dark)),
            surfaceVariant = Color(ctx.getColor(android.R.color.system_surface_variant_dark)),
            onSurfaceVariant = Color(ctx.getColor(android.R.color.system_on_surface_variant_dark)),
            surfaceTint = Color(ctx.getColor(android.R.color.system_primary_dark)),
            inverseSurface = Color(ctx.getColor(android.R.color.system_surface_light)),
            inverseOnSurface = Color(ctx.getColor(android.R.color.system_on_surface_light)),
            outline = Color(ctx.getColor(android.R.color.system_outline_dark)),
            outlineVariant = Color(ctx.getColor(android.R.color.system_outline_variant_dark)),
            surfaceBright = Color(ctx.getColor(android.R.color.system_surface_bright_dark)),
            surfaceDim = Color(ctx.getColor(android.R.color.system_surface_dim_dark)),
            surfaceContainer = Color(ctx.getColor(android.R.color.system_surface_container_dark)),
            surfaceContainerHigh = Color(ctx.getColor(android.R.color.system_surface_container_high_dark)),
            surfaceContainerHighest = Color(ctx.getColor(android.R.color.system_surface_container_highest_dark)),
            surfaceContainerLow = Color(ctx.getColor(android.R.color.system_surface_container_low_dark)),
            surfaceContainerLowest = Color(ctx.getColor(android.R.color.system_surface_container_lowest_dark)),
            primaryFixed = Color(ctx.getColor(android.R.color.system_primary_fixed)),
            primaryFixedDim = Color(ctx.getColor(android.R.color.system_primary_fixed_dim)),
            onPrimaryFixed = Color(ctx.getColor(android.R.color.system_on_primary_fixed)),
            onPrimaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_primary_fixed_variant)),
            secondaryFixed = Color(ctx.getColor(android.R.color.system_secondary_fixed)),
            secondaryFixedDim = Color(ctx.getColor(android.R.color.system_secondary_fixed_dim)),
            onSecondaryFixed = Color(ctx.getColor(android.R.color.system_on_secondary_fixed)),
            onSecondaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_secondary_fixed_variant)),
            tertiaryFixed = Color(ctx.getColor(android.R.color.system_tertiary_fixed)),
            tertiaryFixedDim = Color(ctx.getColor(android.R.color.system_tertiary_fixed_dim)),
            onTertiaryFixed = Color(ctx.getColor(android.R.color.system_on_tertiary_fixed)),
            onTertiaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
        else lightColorScheme(
            primary = Color(ctx.getColor(android.R.color.system_primary_light)),
            onPrimary = Color(ctx.getColor(android.R.color.system_on_primary_light)),
            primaryContainer = Color(ctx.getColor(android.R.color.system_primary_container_light)),
            onPrimaryContainer = Color(ctx.getColor(android.R.color.system_on_primary_container_light)),
            inversePrimary = Color(ctx.getColor(android.R.color.system_primary_dark)),
            secondary = Color(ctx.getColor(android.R.color.system_secondary_light)),
            onSecondary = Color(ctx.getColor(android.R.color.system_on_secondary_light)),
            secondaryContainer = Color(ctx.getColor(android.R.color.system_secondary_container_light)),
            onSecondaryContainer = Color(ctx.getColor(android.R.color.system_on_secondary_container_light)),
            tertiary = Color(ctx.getColor(android.R.color.system_tertiary_light)),
            onTertiary = Color(ctx.getColor(android.R.color.system_on_tertiary_light)),
            tertiaryContainer = Color(ctx.getColor(android.R.color.system_tertiary_container_light)),
            onTertiaryContainer = Color(ctx.getColor(android.R.color.system_on_tertiary_container_light)),
            background = Color(ctx.getColor(android.R.color.system_background_light)),
            onBackground = Color(ctx.getColor(android.R.color.system_on_background_light)),
            surface = Color(ctx.getColor(android.R.color.system_surface_light)),
            onSurface = Color(ctx.getColor(android.R.color.system_on_surface_light)),
            surfaceVariant = Color(ctx.getColor(android.R.color.system_surface_variant_light)),
            onSurfaceVariant = Color(ctx.getColor(android.R.color.system_on_surface_variant_light)),
            surfaceTint = Color(ctx.getColor(android.R.color.system_primary_light)),
            inverseSurface = Color(ctx.getColor(android.R.color.system_surface_dark)),
            inverseOnSurface = Color(ctx.getColor(android.R.color.system_on_surface_dark)),
            outline = Color(ctx.getColor(android.R.color.system_outline_light)),
            outlineVariant = Color(ctx.getColor(android.R.color.system_outline_variant_light)),
            surfaceBright = Color(ctx.getColor(android.R.color.system_surface_bright_light)),
            surfaceContainer = Color(ctx.getColor(android.R.color.system_surface_container_light)),
            surfaceContainerHigh = Color(ctx.getColor(android.R.color.system_surface_container_high_light)),
            surfaceContainerHighest = Color(ctx.getColor(android.R.color.system_surface_container_highest_light)),
            surfaceContainerLow = Color(ctx.getColor(android.R.color.system_surface_container_low_light)),
            surfaceContainerLowest = Color(ctx.getColor(android.R.color.system_surface_container_lowest_light)),
            surfaceDim = Color(ctx.getColor(android.R.color.system_surface_dim_light)),
            primaryFixed = Color(ctx.getColor(android.R.color.system_primary_fixed)),
            primaryFixedDim = Color(ctx.getColor(android.R.color.system_primary_fixed_dim)),
            onPrimaryFixed = Color(ctx.getColor(android.R.color.system_on_primary_fixed)),
            onPrimaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_primary_fixed_variant)),
            secondaryFixed = Color(ctx.getColor(android.R.color.system_secondary_fixed)),
            secondaryFixedDim = Color(ctx.getColor(android.R.color.system_secondary_fixed_dim)),
            onSecondaryFixed = Color(ctx.getColor(android.R.color.system_on_secondary_fixed)),
            onSecondaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_secondary_fixed_variant)),
            tertiaryFixed = Color(ctx.getColor(android.R.color.system_tertiary_fixed)),
            tertiaryFixedDim = Color(ctx.getColor(android.R.color.system_tertiary_fixed_dim)),
            onTertiaryFixed = Color(ctx.getColor(android.R.color.system_on_tertiary_fixed)),
            onTertiaryFixedVariant = Color(ctx.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
    }
    // Each fixed palette is a prebuilt light and dark pair, so only the dark flag chooses between
    // them.
    ThemeChoice.Moss   -> if (dark) Schemes.mossDark  else Schemes.mossLight
    ThemeChoice.Clay   -> if (dark) Schemes.clayDark  else Schemes.clayLight
    ThemeChoice.Plum   -> if (dark) Schemes.plumDark  else Schemes.plumLight
    ThemeChoice.Slate  -> if (dark) Schemes.slateDark else Schemes.slateLight
    ThemeChoice.Ink    -> if (dark) Schemes.inkDark   else Schemes.inkLight
}

/**
 * The app-wide theme: [colorScheme] for the chosen palette and brightness, plus
 * AlviTec's own type and shapes, with expressive motion.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AlviTecTheme(
    choice: ThemeChoice,
    brightness: Brightness,
    content: @Composable () -> Unit,
) {
    // Light and Dark ignore the device; only System reads the device's current dark setting. So
    // with System a change of the system setting can change the scheme passed on below.
    val dark = when (brightness) {
        Brightness.System -> isSystemInDarkTheme()
        Brightness.Light -> false
        Brightness.Dark -> true
    }
    // Everything in content reads the colours, type, shapes and motion given here through
    // MaterialTheme.
    MaterialExpressiveTheme(
        colorScheme = colorScheme(choice, dark),
        motionScheme = MotionScheme.expressive(),
        typography = prTypography,
        shapes = prShapes,
        content = content,
    )
}

// Material Symbols: one font, every icon a ligature of its name (the text
// "wifi_off" draws that symbol).
private var symbolFace: Typeface? = null

/**
 * Caches, per requested name, whether the font can draw it. An entry is written once and never
 * checked again, so a wrong answer lasts until the process ends.
 */
private val known = HashMap<String, Boolean>()
/**
 * Caches glyph ink bounds measured at text size 1000, keyed by the glyph name actually drawn, so
 * every unknown name shares the "arrow_forward" entry.
 */
private val inks = HashMap<String, android.graphics.Rect>()

/**
 * Draws a Material Symbol by name, tinted with [color]; a name the font has no
 * glyph for draws as "arrow_forward".
 */
@Composable
fun Symbol(
    name: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    size: androidx.compose.ui.unit.Dp = 24.dp,
) {
    // The context is used only for loading the font resource.
    val ctx = LocalContext.current
    // getOrPut runs the check at most once per name. Later calls with that name, from any Symbol,
    // take the stored answer.
    val ok = known.getOrPut(name) {
        // The pattern is tested first, and && stops there on failure, so a name such as "Wifi-Off"
        // or "" is rejected without loading the font. Otherwise hasGlyph on the whole string is
        // true only when the font can draw it, here as a single ligature. A null font also gives
        // false.
        name.matches(Regex("[a-z0-9_]+"))
            && (ResourcesCompat.getFont(ctx, R.font.material_symbols)
            ?.let { font -> Paint().apply { typeface = font }.hasGlyph(name) } ?: false)
    }
    // Every rejected name falls back to "arrow_forward", so a bad name shows an arrow rather than
    // spelled-out text.
    val glyphName = if (ok) name else "arrow_forward"
    // The typeface is stored in symbolFace after the first load. If getFont returns null, null is
    // stored, and the elvis falls through again on the next call, so loading is retried.
    val face = symbolFace
        ?: androidx.core.content.res.ResourcesCompat.getFont(ctx, R.font.material_symbols)
            .also { symbolFace = it }
    // remember keeps one Paint for this Symbol across recompositions, with the typeface it had at
    // first composition. Size and colour are set on it at each draw.
    val paint = remember {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            .apply { typeface = face }
    }
    // The glyph's ink bounds, measured once at size 1000: centring the ink in the
    // box keeps every icon in place whatever side bearings the font gives it.
    val ink = inks.getOrPut(glyphName) {
        // getTextBounds fills this Rect relative to the text origin, with y measured from the
        // baseline, so top is negative for ink above it.
        val r = android.graphics.Rect()
        // A separate Paint is used so that measuring does not change the textSize of the
        // remembered drawing Paint.
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            typeface = face
            // Measuring at a large size keeps the integer bounds precise. The draw code scales
            // them down by its size over 1000.
            textSize = 1000f
        }.getTextBounds(glyphName, 0, glyphName.length, r)
        // The Rect is stored as it is and read, never changed, by later draws.
        r
    }
    // Clearing semantics with an empty block removes the icon from the accessibility tree, so any
    // label has to come from the surrounding element.
    Canvas(modifier.size(size).clearAndSetSemantics { }) {
        // The smaller side of the box is the icon's size, so a non-square modifier still gets a
        // whole, centred icon. At 48px the scale is 0.048.
        val scale = this.size.minDimension / 1000f
        // The text size equals the ink measure's size times scale, so the cached bounds times
        // scale match the ink drawn now.
        paint.textSize = this.size.minDimension
        // The colour is set at every draw because the remembered Paint outlives any one colour
        // value.
        paint.color = color.toArgb()
        // drawText places the baseline origin, so the ink centre is moved onto the box centre.
        // Example: bounds 80,-880,920,-40 give centre (500, -460). At 48px with scale 0.048 the
        // origin goes to (24-24, 24+22.08) = (0, 46.08), putting the ink centre at (24, 24).
        drawContext.canvas.nativeCanvas.drawText(
            glyphName,
            center.x - ink.exactCenterX() * scale,
            center.y - ink.exactCenterY() * scale,
            paint,
        )
    }
}

/** The palette's name as the settings show it: "Moss". */
val ThemeChoice.label: String get() = name
