/*
 * Draws the app's small marks in Compose: a cookie badge that turns in steps, the brand rune with
 * an optional voice-glow halo and spin, and per-host site chips. SiteIcon gets its bitmap source
 * from a composition local and holds the bitmap in produced state. Each bitmap goes through tileOf
 * before it is shown. tileOf samples a ring of pixels just inside the edge and stores its verdict
 * in the shared weak-keyed tiles map, so composition reads a memoised verdict instead of scanning
 * pixels. Squircle and secondLevel supply the chip's outline and its fallback initial.
 */
package com.alvitec.app.ui.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.toPath
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.ui.Symbol
import com.alvitec.browser.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Null, the default, is handled exactly like a glow that is off.
 */
val LocalVoiceGlow = staticCompositionLocalOf<VoiceGlow?> { null }

/** Second-level labels that sit under a country code (co.uk, com.au, ...). */
val secondLevel = setOf("co", "com", "org", "net", "gob", "gov", "ac", "edu")

/**
 * With no provider, SiteIcon never gets a bitmap and always shows the initial on the themed fill.
 */
val LocalSiteIcons = staticCompositionLocalOf<SiteIcons?> { null }

/** A rounded square, normalized to the unit box and scaled to the outline size. */
val Squircle: Shape = object : Shape {
    // Corners sit at ±1 and are rounded by 0.6 with full smoothing. normalized() maps the polygon
    // into the unit box, so scaling by width and height fills the outline exactly.
    private val unit = RoundedPolygon(
        floatArrayOf(1f, 1f, -1f, 1f, -1f, -1f, 1f, -1f),
        rounding = CornerRounding(0.6f, 1f),
    ).normalized()

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // A fresh path is built on each call because transform changes the path in place, and
        // repeated scaling of one shared path would compound.
        val path = unit.toPath().asComposePath()
        path.transform(Matrix().apply { scale(size.width, size.height) })
        return Outline.Generic(path)
    }
}

/** Tile verdicts, memoised per decoded bitmap. */
val tiles: MutableMap<ImageBitmap, Tile> = Collections.synchronizedMap(WeakHashMap())

/**
 * A nine-sided cookie wearing a key. While [working] it turns a step at a
 * time.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun Cookie(size: Dp, working: Boolean) {
    val cs = MaterialTheme.colorScheme
    // The angle is remembered outside the effect, so when working turns on again the turning
    // resumes from the last angle.
    val rotation = remember { Animatable(0f) }
    // The loop reads the captured working value and only ends when a key change cancels the
    // effect. Cancelling can stop a step partway through.
    LaunchedEffect(working) {
        while (working) {
            // One step, then sit still a while. The angle is folded back
            // after each step so it never grows.
            rotation.animateTo(rotation.value + 40f, tween(600, easing = FastOutSlowInEasing))
            // For example, eight steps reach 320, and the ninth reaches 360, which folds to 0 and
            // looks the same on screen.
            rotation.snapTo(rotation.value % 360f)
            // One full cycle lasts about 4.4 s: a 600 ms step and then a 3800 ms pause.
            delay(3800)
        }
    }
    val shape = MaterialShapes.Cookie9Sided.toShape()
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(size)
                .graphicsLayer { rotationZ = rotation.value }
                .clip(shape).background(cs.tertiaryContainer)
        )
        // The key is drawn outside the rotating layer, so it stays upright at 64% of the chip.
        Symbol("key", color = cs.onTertiaryContainer, size = size * 0.64f)
    }
}

/**
 * The brand mark, tinted with [color]. While the voice glow is on it takes
 * [liveColor] and gets a halo; [live] turns it continuously.
 */
@Composable
fun RuneMark(
    modifier: Modifier = Modifier,
    size: Dp,
    color: Color = MaterialTheme.colorScheme.onSurface,
    liveColor: Color = MaterialTheme.colorScheme.primary,
    live: Boolean = false,
) {
    val painter = painterResource(R.drawable.alvitec_mark)
    val glow = LocalVoiceGlow.current?.takeIf { it.on }
    // The halo radius is 0.86 of the shorter side, more than half of it, so the circle reaches
    // past the mark's bounds. At 24 dp the radius is about 20.6 dp.
    val mark = modifier.size(size).then(
        if (glow != null) Modifier.graphicsLayer().drawBehind {
            // Halo behind the mark while the voice glow is on.
            drawCircle(
                color = liveColor.copy(alpha = 0.16f),
                radius = this.size.minDimension * 0.86f,
            )
        } else Modifier
    )
    // While the glow is on, liveColor replaces color completely.
    val filter = ColorFilter.tint(if (glow != null) liveColor else color)
    if (live) {
        // The transition is created only inside this branch, so it enters and leaves composition
        // along with live. It makes one full turn every 2400 ms at a constant speed.
        val angle = rememberInfiniteTransition().animateFloat(
            0f, -360f,
            animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        )
        Image(painter, null, mark.graphicsLayer { rotationZ = angle.value }, colorFilter = filter)
    } else {
        Image(painter, null, mark, colorFilter = filter)
    }
}

/**
 * One site's identity chip: the cached favicon on a tile that fits its frame
 * when known, else the site's initial on a themed tile.
 */
@Composable
fun SiteIcon(host: String, size: Dp, fetch: Boolean = true) {
    val cs = MaterialTheme.colorScheme
    val icons = LocalSiteIcons.current
    // A private tab never fetches icons.
    val fetching = fetch && LocalPrivate.current == null
    // key(host) discards the produced state when the host changes, so a chip never keeps another
    // host's bitmap. The starting value is the cached bitmap only if tiles already holds its
    // verdict.
    val icon = key(host) {
        produceState<ImageBitmap?>(icons?.cached(host)?.takeIf { tiles.containsKey(it) }, fetching, icons) {
            // Classify the bitmap off the main thread before showing it, so
            // composition finds its tile already memoised.
            suspend fun show(bitmap: ImageBitmap) {
                withContext(Dispatchers.Default) { tileOf(bitmap) }
                value = bitmap
            }
            // With no source, the state keeps its starting value.
            icons ?: return@produceState
            icons.load(host, fetching)?.let { show(it) }
            // Every update signal rechecks this host. show runs only when the cached bitmap is a
            // different object from the one on screen, and collection lasts until the state leaves
            // composition.
            icons.updated.collect {
                val bitmap = icons.cached(host)
                if (bitmap != null && bitmap !== value) show(bitmap)
            }
        }
    }.value
    // The verdict is normally a map hit, because show classified the bitmap before publishing it.
    val tile = icon?.let { tileOf(it) }
    // Clear, Bleed and a missing icon all fall back to surfaceContainerHighest.
    val fill = (tile as? `Tile$Filled`)?.color?.color ?: cs.surfaceContainerHighest
    val bleed = tile is `Tile$Bleed`
    // Fills too close to the surface get a quiet rim so they can't vanish;
    // bleeding icons carry their own edge.
    val rim = !bleed && abs(fill.luminance() - cs.surface.luminance()) < 0.06f
    Box(
        Modifier.size(size).clip(Squircle).background(fill)
            .then(if (rim) Modifier.border(1.dp, cs.outlineVariant, Squircle) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (icon == null) {
            // The label comes from the registrable domain, so co.uk-style
            // second levels don't name every site "co".
            val labels = host.lowercase().removePrefix("https://").removePrefix("http://")
                .substringBefore('/').split('.').filter { it.isNotEmpty() }
            val registrable = when {
                labels.size >= 3 && labels[labels.size - 2] in secondLevel ->
                    labels[labels.size - 3]
                labels.size >= 2 -> labels[labels.size - 2]
                else -> labels.firstOrNull() ?: "?"
            }
            Text(
                registrable.first().uppercase(),
                color = cs.onSurfaceVariant,
                style = if (size < 24.dp) MaterialTheme.typography.labelSmall
                        else MaterialTheme.typography.labelLarge,
            )
        } else if (bleed) {
            // The icon fills the whole chip with its own background.
            Image(
                icon, null, Modifier.size(size),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
            )
        } else {
            // Uniform fills leave only a thin margin at 78%. Transparent-edged icons sit at 64% so
            // they don't touch the squircle's curve.
            Image(
                icon, null, Modifier.size(size * if (tile is `Tile$Filled`) 0.78f else 0.64f),
                filterQuality = FilterQuality.High,
            )
        }
    }
}

/**
 * Classifies a favicon by the ring of pixels just inside its edge: a mostly
 * transparent ring is [Tile.Clear], a uniform opaque ring is [Tile.Filled]
 * with its mean colour, anything else [Tile.Bleed]. Memoised per bitmap.
 */
fun tileOf(bitmap: ImageBitmap): Tile = tiles.getOrPut(bitmap) {
    // Any exception during sampling yields Clear, and getOrPut stores that verdict too.
    runCatching<Tile> {
        val width = bitmap.width
        val height = bitmap.height
        // Below 4 pixels on a side there is no useful ring to sample.
        if (width < 4 || height < 4) return@runCatching `Tile$Clear`.INSTANCE
        // The inset is 8% of the shorter side and at least 1 pixel: 32 px gives 2, and 16 px gives
        // 1.
        val inset = max(1, (min(width, height) * 0.08f).toInt())
        val pixels = bitmap.toPixelMap()
        val ring = buildList {
            for (x in inset until width - inset) {
                add(pixels[x, inset])
                add(pixels[x, height - 1 - inset])
            }
            // The side columns skip the rows already taken above, so no corner pixel is counted
            // twice.
            for (y in inset + 1 until height - 1 - inset) {
                add(pixels[inset, y])
                add(pixels[width - 1 - inset, y])
            }
        }
        val opaque = ring.filter { it.alpha > 0.9f }
        // If fewer than 90% of the ring pixels are nearly opaque, the edge counts as transparent.
        if (opaque.size < ring.size * 0.9f) return@runCatching `Tile$Clear`.INSTANCE
        // Only the opaque pixels feed the mean, so stray translucent pixels can't tint it.
        val mean = Color(
            opaque.map { it.red }.average().toFloat(),
            opaque.map { it.green }.average().toFloat(),
            opaque.map { it.blue }.average().toFloat(),
        )
        // A pixel is close when every channel lies within 0.1 of the mean.
        val close = opaque.count { c ->
            max(abs(c.red - mean.red), max(abs(c.green - mean.green), abs(c.blue - mean.blue))) < 0.1f
        }
        // For example, with 100 opaque ring pixels, 85 or more close ones give Filled, while 84
        // give Bleed.
        if (close >= opaque.size * 0.85f) `Tile$Filled`().apply { color = mean.packed } else `Tile$Bleed`.INSTANCE
    }.getOrDefault(`Tile$Clear`.INSTANCE)
}
