/*
 * Provides shared Compose pieces for list lines and toolbar buttons, drawing Material Symbols
 * glyphs, site pictures and a logo tile, and building text styles. GlyphButton turns its state
 * into a tint and a fill choice, then hands drawing to KitGlyph. KitGlyph loads each symbol font
 * file into a top-level variable on first use and keeps per-name glyph presence and ink bounds in
 * process-wide maps, so later calls skip font loading and measuring. LeadSlot places one of these
 * pictures in a fixed-width box at a line's start. rememberSiteIcon yields a nullable bitmap of
 * the kind SitePicture draws.
 */
package com.alvitec.app.ui.kit

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.ui.theme.SansFlex
import com.alvitec.browser.R

/**
 * Filled symbol typeface, null until KitGlyph first draws a filled glyph, then reused by every
 * later call.
 */
var filledFace: Typeface? = null

/**
 * Outlined symbol typeface, filled in and reused by KitGlyph the same way as filledFace.
 */
var outlined: Typeface? = null

/**
 * Built once at file initialisation: optical size 16 with weights 400 and 500 from the same
 * variable font.
 */
@JvmField
val SerifText = serif(16f, 400, 500)

/**
 * A single weight, 600, tuned for optical size 32.
 */
@JvmField
val SerifDisplay = serif(32f, 600)

/**
 * A glyph button: renders each [GlyphState] of a button in one place.
 *
 * @param buttonSize the button's outer size.
 * @param clipSize the circle the click target is clipped to; defaults to
 *   [buttonSize].
 * @param tint the glyph's tint in [GlyphState.Normal]; [GlyphState.Dimmed]
 *   fades it.
 * @param primary the glyph's tint when Live or Listening.
 * @param quiet the glyph's tint in [GlyphState.Menu].
 */
@Composable
fun GlyphButton(
    glyph: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: GlyphState = GlyphState.Normal,
    size: Dp = 24.dp,
    buttonSize: Dp = 48.dp,
    clipSize: Dp = buttonSize,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    primary: Color = MaterialTheme.colorScheme.primary,
    quiet: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The click target and the glyph are stacked siblings centred in this box. The target uses
    // requiredSize, so a clipSize larger than buttonSize overflows the box. For example, a 40dp
    // button with a 48dp clip lets the target spill 4dp past each side.
    Box(modifier.size(buttonSize), Alignment.Center) {
        // Click target, clipped to a circle of [clipSize]; a Dimmed button
        // is not clickable.
        Box(
            Modifier
                .requiredSize(clipSize)
                .clip(CircleShape)
                .clickable(enabled = state != GlyphState.Dimmed, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
        )
        // A null local, meaning no provider, turns the glow off entirely.
        val voiceGlow = LocalVoiceGlow.current
        // The voice glow is drawn behind a Listening glyph while it is on.
        val glyphModifier = if (voiceGlow != null && state == GlyphState.Listening && voiceGlow.on) {
            // The glow lambda is built from the glow and the primary tint and draws under the
            // glyph's canvas.
            Modifier.graphicsLayer().drawBehind(voiceGlowDrawing(voiceGlow, primary))
        } else {
            Modifier
        }
        KitGlyph(
            glyph,
            glyphModifier,
            when (state) {
                // Dimmed keeps the Normal tint at 32% alpha, so both states share one hue.
                GlyphState.Normal -> tint
                GlyphState.Dimmed -> tint.copy(alpha = 0.32f)
                GlyphState.Live -> primary
                GlyphState.Listening -> primary
                GlyphState.Menu -> quiet
                // A turned-off glyph keeps the plain tint; its name shows that it is off.
                GlyphState.Off -> tint
            },
            size,
            // Live and Listening draw the filled cut.
            filled = state == GlyphState.Live || state == GlyphState.Listening,
        )
    }
}

/**
 * One glyph from Material Symbols, addressed by ligature name and tinted
 * by the caller. A name the font doesn't have falls back to a placeholder
 * glyph.
 *
 * Outlined by default; [filled] uses the filled font file.
 */
@Composable
fun KitGlyph(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    size: Dp = 24.dp,
    filled: Boolean = false,
) {
    val context = LocalContext.current
    // One font file per fill, each loaded on first use and kept afterwards.
    val typeface = if (filled) {
        // The non-null assertion throws if the font resource cannot be loaded. Because the cache
        // is top-level, the first caller's context supplies the typeface for every later call.
        filledFace ?: ResourcesCompat.getFont(context, R.font.material_symbols_filled)!!
            .also { filledFace = it }
    } else {
        outlined ?: ResourcesCompat.getFont(context, R.font.material_symbols)!!
            .also { outlined = it }
    }
    // Fill is part of the key because the two font files are checked separately, for example
    // "true/home" versus "false/home".
    val key = "$filled/$name"
    // The result is cached forever, including false. A missing name is checked against the font
    // only once per fill.
    val present = glyphKnown.getOrPut(key) {
        // The regex runs first and short-circuits, so names with capitals, spaces or hyphens count
        // as missing without asking the font whether it has the ligature.
        name.matches(Regex("[a-z0-9_]+")) && Paint().apply { this.typeface = typeface }.hasGlyph(name)
    }
    // Names the font lacks fall back to a placeholder glyph.
    val draw = if (present) name else "arrow_forward"
    // The drawing paint, remembered per typeface.
    val paint = remember(typeface) { Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface } }
    // Ink bounds of the glyph at 96px, measured once per glyph and fill.
    val inkKey = "$filled/$draw"
    // Bounds are measured at a fixed 96px text size, independent of the on-screen size. Keyed by
    // the drawn name, all missing names share the placeholder's bounds.
    val ink = glyphInks.getOrPut(inkKey) {
        android.graphics.Rect().also {
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface; textSize = 96f }
                .getTextBounds(draw, 0, draw.length, it)
        }
    }
    // Decorative: the glyph is cleared from the semantics tree.
    val noA11y: SemanticsPropertyReceiver.() -> Unit = remember { {} }
    // The drawing lambda is rebuilt only when the paint, tint, drawn name or ink rect changes. The
    // ink rect comes from the map, so it is the same instance for a given key.
    val onDraw = remember(paint, tint, draw, ink) { glyphDrawing(paint, tint, draw, ink) }
    // Clearing semantics with an empty block hides the glyph from accessibility; in GlyphButton
    // the description lives on the click target instead.
    Canvas(modifier.size(size).clearAndSetSemantics(noA11y), onDraw)
}

/**
 * A line's lead slot: a 28dp-wide box after 16dp of start padding, then a
 * 12dp gap. Every kind of lead shares it, and a line with no lead still
 * aligns.
 */
@Composable
fun LeadSlot(lead: LineLead, tint: Color = MaterialTheme.colorScheme.onSurface) {
    // The slot always takes 16 + 28 + 12 = 56dp of width, whatever the lead.
    Box(Modifier.padding(start = 16.dp).width(28.dp), Alignment.Center) {
        // None draws nothing but still keeps the slot's width.
        when (lead) {
            is LineLead.Site -> SitePicture(lead.site, lead.icon, 28.dp)
            is LineLead.Glyph -> KitGlyph(lead.name, tint = tint)
            LineLead.Logo -> LogoTile(28.dp)
            // The mark is drawn at 24dp inside the 28dp slot, while the site picture and the logo
            // fill it.
            LineLead.Mark -> RuneMark(size = 24.dp, color = tint)
            LineLead.None -> Unit
        }
    }
    Spacer(Modifier.width(12.dp))
}

@Composable
fun LogoTile(size: Dp) {
    // Corners are a quarter of the edge, for example 7dp on a 28dp tile.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)),
        Alignment.Center,
    ) {
        // The background is cropped to fill the whole tile.
        Image(
            painterResource(R.drawable.ic_launcher_background),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The foreground is drawn at 1.5 times the tile, for example 42dp on 28dp, and centred.
        // requiredSize lets it exceed the tile's bounds.
        Image(
            painterResource(R.drawable.ic_launcher_foreground),
            null,
            // Oversized; the tile's clip crops the foreground's margin.
            Modifier.requiredSize(size * 1.5f),
        )
    }
}

/**
 * A site's picture: its favicon, or the host's first letter on a tile when
 * there is none. A favicon smaller than the tile is scaled up by a whole
 * factor to about 60% of the tile's edge.
 */
@Composable
fun SitePicture(host: String, bitmap: ImageBitmap?, size: Dp) {
    val shape = RoundedCornerShape(size / 4)
    val density = LocalDensity.current
    // Without a bitmap the tile uses the highest container colour and no border. With one it uses
    // the lowest container colour and a 1dp outline in the same shape.
    Box(
        (if (bitmap == null) {
            Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceContainerHighest)
        } else {
            Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceContainerLowest).border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
        }),
        Alignment.Center,
    ) {
        if (bitmap == null) {
            val letter = host.removePrefix("www.").take(1).uppercase()
            // Below 24dp the size is fixed at 10sp with a 12sp line. Otherwise it follows the
            // tile, for example 28dp gives 14sp text on a 16.8sp line.
            Text(
                letter,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = sans(
                    (if (size < 24.dp) 10.sp else (size.value * 0.5f).sp), if (size < 24.dp) 12.sp else (size.value * 0.6f).sp, weight = 500)
            )
        } else {
            // Pixels, so the edge compares directly with the bitmap's pixel dimensions.
            val side = with(density) { size.toPx() }
            // Both sides must be under the edge; an icon as wide as the tile takes the Fit branch.
            if (bitmap.width < side && bitmap.height < side) {
                // A small icon: scaled by a whole factor and unfiltered, so
                // its pixels stay crisp.
                val scale = ((side * 0.6f) / maxOf(bitmap.width, bitmap.height)).toInt().coerceAtLeast(1)
                // Worked example: a 28dp tile at density 3 is 84px. 84 × 0.6 / 16 = 3.15, which
                // truncates to 3, so a 16px favicon draws at 48px. coerceAtLeast keeps a 60px icon
                // (0.84, truncated to 0) at scale 1, its native size.
                Image(
                    bitmap,
                    null,
                    Modifier.size(
                        with(density) { (bitmap.width * scale).toDp() },
                        with(density) { (bitmap.height * scale).toDp() },
                    ),
                    filterQuality = FilterQuality.None,
                )
            } else {
                // Larger icons are fitted whole inside the tile, keeping their aspect ratio, with
                // filtered scaling.
                Image(
                    bitmap,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.High,
                )
            }
        }
    }
}

/**
 * The whole-line hit target: a clickable with a ripple and the button
 * role. A null [onClick] leaves the modifier unchanged.
 */
@Composable
fun Modifier.line(onClick: (() -> Unit)?): Modifier {
    // Returning early leaves a line with no click handler without a ripple or the button role.
    val handler = onClick ?: return this
    // The interaction source is remembered per call site, so the ripple keeps its state across
    // recompositions.
    return clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = ripple(),
        role = Role.Button,
        onClick = handler,
    )
}

/**
 * A site's icon, by host. A cached icon is returned on the first
 * composition; otherwise it is produced asynchronously. The producer is
 * keyed by host, so a reused row does not keep the previous host's icon.
 *
 * With [guarded], the loader's flag is off inside a private session
 * ([LocalPrivate]); without it, the flag is always off.
 */
@Composable
fun rememberSiteIcon(host: String, guarded: Boolean = true): ImageBitmap? {
    // With no provider, icons is null: there is no cached lookup, and the loader receives null.
    val icons = LocalSiteIcons.current
    // The flag is on only when guarded and no private session is present, since a non-null
    // LocalPrivate marks a private session.
    val guard = if (guarded) LocalPrivate.current == null else false
    // A group per host discards the produced state when the host changes, instead of keeping the
    // old value.
    return key(host) {
        // The cache lookup runs on every recomposition, and its result is only the starting value.
        val sync = icons?.cached(host)
        // The producer restarts when the icon source or the flag changes. The cached icon shows at
        // once until the loader sets a new value.
        val icon by produceState(sync, icons, guard) { siteIconLoader(icons, host, guard) }
        icon
    }
}

/** A [SansFlex] text style at the given size, line height and weight. */
@JvmName("sans_C3pnCVY")
fun sans(
    size: TextUnit,
    line: TextUnit,
    weight: Int,
): TextStyle = TextStyle(
    fontSize = size,
    fontWeight = FontWeight(weight),
    fontFamily = SansFlex, lineHeight = line)

/**
 * Source Serif 4 in the given weights, each with its `wght` axis set to
 * the weight and its `opsz` axis set to [opticalSize].
 */
fun serif(opticalSize: Float, vararg weights: Int): FontListFontFamily {
    // One Font per weight, all from the same resource, differing only in variation settings.
    // FontWeight lets text styles pick the matching entry.
    val fonts = weights.map { w ->
        Font(
            resId = R.font.source_serif_4,
            weight = FontWeight(w),
            variationSettings = FontVariation.Settings(
                FontVariation.weight(w),
                FontVariation.Setting("opsz", opticalSize),
            ),
        )
    }
    // The cast exposes the list-backed family that FontFamily(fonts) builds.
    return FontFamily(fonts) as FontListFontFamily
}

/**
 * Process-wide ink bounds keyed "fill/drawn name", never cleared.
 */
val glyphInks = HashMap<String, android.graphics.Rect>()

/**
 * Process-wide glyph presence keyed "fill/name", holding misses as well as hits.
 */
val glyphKnown = HashMap<String, Boolean>()

/**
 * CircleShape rounds every corner by half, so on a wide box this gives a pill.
 */
val Capsule = CircleShape

/**
 * Draws glyph [name] with [paint] in [tint], its ink centred in the canvas. [ink] is the glyph's
 * ink box at a 96px text size; the text size is the canvas height, so a 24dp canvas draws the
 * glyph as a 24dp font would, with its own margins kept.
 */
fun glyphDrawing(paint: Paint, tint: Color, name: String, ink: android.graphics.Rect): DrawScope.() -> Unit = {
    val scale = size.height / 96f
    paint.textSize = size.height
    paint.color = tint.toArgb()
    // For example, an ink box 80 wide from x 8 at 96px, in a 48px canvas, scales to 40 wide from
    // 4, so it is drawn from 48 / 2 - 20 - 4 = 0.
    val x = size.width / 2f - ink.width() * scale / 2f - ink.left * scale
    val y = size.height / 2f - ink.height() * scale / 2f - ink.top * scale
    drawContext.canvas.nativeCanvas.drawText(name, x, y, paint)
}

/** The voice glow behind a listening glyph: a [color] halo that grows with the voice level. */
fun voiceGlowDrawing(glow: VoiceGlow, color: Color): DrawScope.() -> Unit = {
    val level = glow.level.floatValue.coerceIn(0f, 1f)
    drawCircle(color.copy(alpha = 0.16f + 0.24f * level), radius = size.minDimension * (0.5f + 0.25f * level))
}

/**
 * Loads [host]'s icon from [icons] into the produced state; with [online] the icon may be fetched
 * from the site, else only what is stored is read. Without [icons] the state keeps its value.
 */
suspend fun ProduceStateScope<ImageBitmap?>.siteIconLoader(icons: SiteIcons?, host: String, online: Boolean) {
    icons?.load(host, online)?.let { value = it }
}

/**
 * A [family] text style at [size] sp on [line] sp lines with [weight], for KitType's serif styles,
 * which Java builds without Kotlin's named arguments.
 */
fun serifStyle(size: Float, line: Float, weight: Int, family: FontFamily): TextStyle =
    TextStyle(fontSize = size.sp, fontWeight = FontWeight(weight), fontFamily = family, lineHeight = line.sp)
