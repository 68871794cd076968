/*
 * The kit's surfaces: the app's dialog and menu, the status line a LineState describes, the thin
 * progress bar, the theme swatch, and the fill strip over a sign-in form with its chips. The fill
 * strip's body is the lowered SurfacesLambda4, which FillStrip runs with the current composer.
 * Like the rest of the kit, these hold no state of their own beyond what Compose remembers: content
 * arrives as parameters and every action leaves through a callback.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.ThemeChoice
import com.alvitec.app.ui.colorScheme
import com.alvitec.app.ui.theme.row

/** Called when the user touches the screen, so voice can tell a touch from speech; null outside the app. */
val LocalTouch = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Called when a QA popup is tapped; null when QA is off. */
val LocalQaTap = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * The app's dialog: [title] over [content], a [confirm] button and, when [dismiss] is given, a
 * second button that calls [onDismissAction], else [onDismiss]. [icon] names a glyph shown above
 * the title; [danger] draws the confirm button in the error color.
 */
@Composable
fun PrDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    dismiss: String? = null,
    onDismissAction: (() -> Unit)? = null,
    icon: String? = null,
    danger: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirm, color = if (danger) colors.error else colors.primary) }
        },
        dismissButton = dismiss?.let { label ->
            { TextButton(onClick = onDismissAction ?: onDismiss) { Text(label) } }
        },
        icon = icon?.let { name -> { KitGlyph(name, tint = if (danger) colors.error else colors.secondary) } },
        title = { Text(title) },
        text = content,
    )
}

/**
 * The app's menu of [items] while [expanded]. A tap hands the item's id to [onSelect]; the item
 * whose id is [selected] carries a check. An item without an icon name has no lead glyph.
 */
@Composable
fun PrMenu(
    expanded: Boolean,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    selected: String? = null,
    onSelect: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        for (item in items) {
            if (item.divider) HorizontalDivider()
            val ink = if (item.danger) colors.error else colors.onSurface
            DropdownMenuItem(
                text = { Text(item.label, color = ink, style = KitType.Menu) },
                onClick = { onSelect(item.id) },
                leadingIcon = if (item.icon.isEmpty()) null else ({ KitGlyph(item.icon, tint = ink) }),
                trailingIcon = if (item.id == selected) ({ KitGlyph("check", tint = colors.primary) }) else null,
            )
        }
    }
}

/**
 * A status line from its [state], drawn like a snackbar on the inverse surface: a spinner while it
 * runs, else the state's glyph, then its text over its detail. The state's [LineState.dismiss] and
 * [LineState.action] words become buttons calling [onDismiss] and [onAction]; a tap on the line
 * calls [onOpen].
 */
@Composable
fun Line(
    state: LineState,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    val label = MaterialTheme.typography.labelLarge
    // The line is a polite live region, so a changed status is read out without moving focus.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(colors.inverseSurface)
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .heightIn(min = 48.dp)
            .padding(end = 4.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.kind == LineKind.Running) {
            Box(Modifier.padding(start = 16.dp).width(28.dp), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.inversePrimary, strokeWidth = 2.dp)
            }
            Spacer(Modifier.width(12.dp))
        } else {
            LeadSlot(state.icon?.let { LineLead.Glyph(it) } ?: LineLead.None, colors.inverseOnSurface)
        }
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(state.text, color = colors.inverseOnSurface, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.row)
            state.detail?.let {
                Text(it, color = colors.inverseOnSurface.copy(alpha = 0.72f), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The dismiss word is plain; the action word takes the inverse primary color.
        state.dismiss?.let {
            TextButton(onClick = onDismiss ?: {}) { Text(it, color = colors.inverseOnSurface, maxLines = 1, style = label) }
        }
        state.action?.let {
            TextButton(onClick = onAction ?: {}) {
                Text(it, color = colors.inversePrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = label)
            }
        }
    }
}

/** [Line] in a slot that may be empty: nothing is drawn while [state] is null. */
@Composable
fun LineSlot(
    state: LineState?,
    onAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
) {
    if (state != null) Line(state, Modifier, onAction, onDismiss, onOpen)
}

/** A thin progress bar at [progress], from 0 to 1. */
@Composable
fun MiniProgress(progress: Float, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = modifier.height(4.dp).clip(CircleShape),
        color = color,
        trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
    )
}

/** One palette to pick in the theme settings: its primary over its surface, ringed while [selected]. */
@Composable
fun ThemeSwatch(choice: ThemeChoice, dark: Boolean, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val scheme = colorScheme(choice, dark)
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(scheme.surfaceContainer)
            .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else scheme.outlineVariant, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected },
        Alignment.Center,
    ) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(scheme.primary))
    }
}

/** The radius [r] drawn [by] pixels further in, not below zero. */
fun shrink(by: Float, r: CornerRadius): CornerRadius =
    CornerRadius((r.x - by).coerceAtLeast(0f), (r.y - by).coerceAtLeast(0f))

/**
 * The strip over a sign-in form: the saved-login offer, one chip per fill option and "All logins",
 * or one inert chip when filling failed. Its body is the lowered [SurfacesLambda4].
 */
@Composable
fun FillStrip(state: FillStripState, onPick: (FillOption) -> Unit, onDismiss: () -> Unit) {
    val body = SurfacesLambda4(0)
    body.state = state
    body.onPick = onPick
    body.onDismiss = onDismiss
    body(currentComposer, 0)
}

/** One chip of the fill strip: a glyph and a label; the [offer] chip is filled in the primary color. */
@Composable
fun FillChip(icon: String, label: String, offer: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val ink = if (offer) colors.onPrimary else colors.onSurface
    Row(
        Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(if (offer) colors.primary else colors.surfaceContainerHigh)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KitGlyph(icon, tint = ink, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = ink, maxLines = 1, style = KitType.Word)
    }
}

/** The fill strip's one chip when the form could not be filled; it does nothing when tapped. */
@Composable
fun InertChip() {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(colors.surfaceContainerHigh)
            .semantics { role = Role.Button }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KitGlyph("error", tint = colors.onSurfaceVariant, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text("Couldn't fill this form", color = colors.onSurfaceVariant, maxLines = 1, style = KitType.Word)
    }
}
