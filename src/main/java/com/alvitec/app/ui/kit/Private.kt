/*
 * Supplies the private session's state to composables through a composition local and draws a
 * round chip that ends that session. EndPrivateChip reads the local and shows BandChip only when a
 * PrivateUi is provided, passing on that state's onEnd action. BandChip first picks bar colours by
 * whether a session is on and whether the surface is dark, then picks fill and text colours by
 * whether the chip is active.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The private session's state, or null outside of one. */
val LocalPrivate: ProvidableCompositionLocal<PrivateUi?> = compositionLocalOf { null }

/** A private session's state whose chip runs [onEnd]. */
fun PrivateUi(onEnd: () -> Unit): PrivateUi = PrivateUi().also { it.onEnd = onEnd }

/** A round chip that ends the private session; its colours follow the bar's
 *  colours while a private session is on. */
@Composable
fun BandChip(onClick: () -> Unit, active: Boolean) {
    // Only the presence of a PrivateUi counts here; none of its fields are read.
    val inPrivate = LocalPrivate.current != null
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below 0.5 counts as dark, so a surface of luminance 0.2 takes the dark
    // branch.
    val dark = scheme.surface.luminance() < 0.5f
    // The session check comes first, so light or dark only matters inside a private session.
    val colors = when {
        !inPrivate -> BarColors(scheme.surfaceContainer, scheme.onSurfaceVariant, scheme.onSurface)
        dark -> BarColors(scheme.surfaceContainerLowest, scheme.onSurfaceVariant, scheme.onSurface)
        else -> BarColors(scheme.inverseSurface, scheme.inverseOnSurface, scheme.inverseOnSurface)
    }
    val container = when {
        // An inactive chip ignores the bar colours and always uses the same fill, in a session or
        // not.
        !active -> scheme.surfaceContainerHigh
        // Inside a session the active fill is the bar's text colour at 14% alpha.
        inPrivate -> colors.text.color.copy(alpha = 0.14f)
        else -> scheme.surfaceContainerLowest
    }
    // Inactive chips always use onSurface for their text.
    val content = if (active) colors.text.color else scheme.onSurface
    Surface(
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(36.dp)
            .semantics { contentDescription = "End the private session" },
        shape = CircleShape,
        color = container,
        contentColor = content,
    ) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("End private", style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Shows the end chip only while a private session is on. */
@Composable
fun EndPrivateChip(active: Boolean) {
    // Nothing is drawn when no PrivateUi is provided.
    val ui = LocalPrivate.current ?: return
    BandChip(ui.onEnd, active)
}
