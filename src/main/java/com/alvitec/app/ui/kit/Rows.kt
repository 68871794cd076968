/*
 * Shared Compose building blocks for list screens: content rows, leading marks, trailing actions,
 * paragraphs and headers. DataRow unpacks a RowUi into PrRow. PrRow wires taps, the long-press
 * menu and an optional remove action, and lays out the lead. It hands the title column and end
 * content to TitleAndEnd, which measures the end content first and gives the title only the width
 * left over. The header composables read LocalScreenBack to decide whether to show a back button,
 * and otherwise draw only what their arguments ask for.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Symbol

/**
 * Static composition local that yields false wherever no provider sets it. Because it is static,
 * providing a new value recomposes the whole provided subtree instead of tracking individual
 * readers.
 */
val LocalEndUnder = staticCompositionLocalOf { false }

/**
 * One content row built from a [RowUi]: its title, meta line and lead. The row's own `end` text is
 * shown as an [EndValue] unless the caller supplies an [end] slot.
 */
@Composable
fun DataRow(
    ui: RowUi,
    onClick: (() -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    titleMaxLines: Int = 1,
    metaMaxLines: Int = 1,
    end: (@Composable RowScope.() -> Unit)? = null,
    /** Adds a remove action to the row's end. */
    onRemove: (() -> Unit)? = null,
    removeLabel: String = "Remove",
    /** Entries of the long-press menu; empty means no menu. */
    menu: List<String> = emptyList(),
    onMenu: (String) -> Unit = {},
) {
    // A caller-supplied end slot always wins over the row's own end text. When both are absent,
    // the row gets no end slot and TitleAndEnd falls back to a plain Column.
    val endText = ui.end
    val endSlot: (@Composable RowScope.() -> Unit)? =
        end ?: if (endText == null) null else { { EndValue(endText) } }
    PrRow(
        title = ui.title,
        modifier = Modifier,
        meta = ui.meta,
        lead = { Lead(ui.lead) },
        end = endSlot,
        titleColor = titleColor,
        titleMaxLines = titleMaxLines,
        metaMaxLines = metaMaxLines,
        onRemove = onRemove,
        removeLabel = removeLabel,
        menu = menu,
        onMenu = onMenu,
        onClick = onClick,
    )
}

/**
 * One content row: optional lead, a title over an optional meta line, and optional end content.
 * A non-empty [menu] opens on long press.
 */
@Composable
fun PrRow(
    title: String,
    modifier: Modifier = Modifier,
    meta: String? = null,
    lead: (@Composable () -> Unit)?,
    end: (@Composable RowScope.() -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    metaColor: Color = Color.Unspecified,
    titleMaxLines: Int = 1,
    metaMaxLines: Int = 1,
    titleStyle: TextStyle? = null,
    onRemove: (() -> Unit)? = null,
    removeLabel: String = "Remove",
    menu: List<String> = emptyList(),
    onMenu: (String) -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Menu visibility is remembered per row, so it survives recomposition but not leaving
    // composition.
    val menuOpen = remember { mutableStateOf(false) }
    // Long press is wired only when there is something to show. An empty menu leaves openMenu
    // null, so the row never reacts to long presses.
    val openMenu: (() -> Unit)? = if (menu.isNotEmpty()) { { menuOpen.value = true } } else null
    // The row becomes clickable only when there is a tap handler or a menu. With a menu but no
    // onClick, a tap runs an empty lambda while long press still opens the menu.
    val clickable = if (onClick == null && openMenu == null) {
        Modifier
    } else {
        Modifier.combinedClickable(onLongClick = openMenu, onClick = onClick ?: {})
    }
    // The remove action is appended after any caller-supplied end content.
    val rowEnd: (@Composable RowScope.() -> Unit)? = when {
        // Without a remove action, the caller's end content passes through unchanged, including
        // null.
        onRemove == null -> end
        end == null -> { { EndIcon("close", removeLabel, onClick = onRemove) } }
        else -> { { end(); EndIcon("close", removeLabel, onClick = onRemove) } }
    }
    Box {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = if (meta == null) 40.dp else 48.dp)
                .then(clickable)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lead sits in a fixed 24dp slot followed by a 16dp gap, so titles line up across
            // rows whatever the lead's own width.
            if (lead != null) {
                LeadSlot(lead)
                Spacer(Modifier.width(16.dp))
            }
            // TitleAndEnd takes the remaining row width through weight, so it always gets a
            // bounded width here.
            TitleAndEnd(Modifier.weight(1f), rowEnd) {
                Text(
                    title,
                    color = titleColor.takeOrElse { colors.onSurface },
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                    style = titleStyle ?: MaterialTheme.typography.bodyLarge,
                )
                if (meta != null) {
                    Text(
                        meta,
                        color = metaColor.takeOrElse { colors.onSurfaceVariant },
                        maxLines = metaMaxLines,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The menu lives inside the outer Box rather than the Row, so it is anchored to the row
        // without taking part in the row's layout.
        if (menu.isNotEmpty()) {
            PrMenu(
                expanded = menuOpen.value,
                // A row's menu entries are plain words, each its own id, with no glyph.
                items = menu.map { MenuItem(it, "", it) },
                onDismiss = { menuOpen.value = false },
                onSelect = { item ->
                    menuOpen.value = false
                    onMenu(item)
                },
            )
        }
    }
}

/** Lays out the title column and, when given, the end content beside it. */
@Composable
fun TitleAndEnd(
    modifier: Modifier,
    end: (@Composable RowScope.() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // With no end content, there is nothing to reserve width for, so a plain Column is enough.
    if (end == null) {
        Column(modifier) { content() }
    } else {
        SubcomposeLayout(modifier) { constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // The end content is composed and measured first so its width is known before the
            // title is measured. For a 300px maximum and a 48px end, the title gets 252px.
            val endPlaceables = subcompose("end") {
                Row(verticalAlignment = Alignment.CenterVertically) { end() }
            }.map { it.measure(loose) }
            val endWidth = endPlaceables.maxOfOrNull { it.width } ?: 0
            val titleMax = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - endWidth).coerceAtLeast(0)
            } else {
                // With unbounded width, maxWidth is infinite, so the title measures at its full
                // natural width.
                constraints.maxWidth
            }
            val titlePlaceables = subcompose("title") { Column { content() } }
                .map { it.measure(loose.copy(maxWidth = titleMax)) }
            val titleWidth = titlePlaceables.maxOfOrNull { it.width } ?: 0
            // With bounded width, the layout always fills the maximum, so the end content sits
            // flush with the right edge. Otherwise the width is the title plus the end, placed
            // side by side.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else titleWidth + endWidth
            // Height is the taller of the two parts, but never less than the incoming minimum.
            val height = maxOf(
                constraints.minHeight,
                titlePlaceables.maxOfOrNull { it.height } ?: 0,
                endPlaceables.maxOfOrNull { it.height } ?: 0,
            )
            layout(width, height) {
                // Both parts are centred vertically. placeRelative mirrors the x position in
                // right-to-left layouts, which moves the end content to the left edge.
                titlePlaceables.forEach { it.placeRelative(0, (height - it.height) / 2) }
                endPlaceables.forEach { it.placeRelative(width - it.width, (height - it.height) / 2) }
            }
        }
    }
}

// --- Leading mark ---------------------------------------------------------------

/** A fixed row mark. Monochrome by default; pass [size] for list icons that should not read as headers. */
@Composable
fun LeadIcon(name: String, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant, size: Dp = 24.dp) =
    Symbol(name, color = tint, size = size)

/** Renders a [LeadUi]: a field icon, a site icon, or the Mark. */
@Composable
fun Lead(ui: LeadUi) {
    // Each LeadUi case maps to one drawing. Icon leads always use the onSurfaceVariant tint rather
    // than a caller colour.
    when (ui) {
        is LeadUi.Icon -> LeadIcon(ui.name, MaterialTheme.colorScheme.onSurfaceVariant)
        is LeadUi.Site -> SiteIcon(ui.site, 24.dp)
        is LeadUi.Mark -> Cookie(24.dp, working = ui.working)
    }
}

/** A 24dp-wide slot that centres its content. */
@Composable
fun LeadSlot(content: @Composable () -> Unit) =
    Box(Modifier.width(24.dp).wrapContentWidth(), contentAlignment = Alignment.Center) { content() }

// --- Trailing affordance --------------------------------------------------------

/** A quiet trailing value (a count, a "See all" label), one line. */
@Composable
fun EndValue(text: String, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) =
    Text(
        text,
        color = tint,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
    )

/** A trailing icon button; [label] is its content description. */
@Composable
fun EndIcon(
    icon: String,
    label: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    // The x offset moves the button 8dp toward the end edge without changing its measured size.
    // TitleAndEnd therefore still reserves the unshifted width.
    IconButton(
        onClick = onClick,
        modifier = Modifier.offset(x = 8.dp).semantics { contentDescription = label },
    ) {
        Symbol(icon, color = tint)
    }
}

/** A text-button link indented under a list. */
@Composable
fun ListLink(
    label: String,
    onClick: () -> Unit,
) {
    // The start padding applies outside the TextButton's own content padding, so the label's inset
    // is larger than 44dp.
    TextButton(
        onClick = onClick,
        modifier = Modifier.padding(start = 44.dp),
        content = { Text(label, style = MaterialTheme.typography.labelMedium) },
    )
}

// --- Rhythm tokens --------------------------------------------------------------

/** Vertical space between groups. */
@Composable
fun GroupGap() = Spacer(Modifier.height(12.dp))

// --- Text ---------------------------------------------------------------------

/** A body paragraph with a line height of 1.45 times the font size. */
@Composable
fun Para(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // The caller's modifier comes first, so anything it adds sits outside the 16dp horizontal
    // inset.
    Text(
        text,
        modifier.padding(horizontal = 16.dp),
        color = color,
        style = MaterialTheme.typography.bodyLarge.copy(
            lineHeight = MaterialTheme.typography.bodyLarge.fontSize * 1.45f,
        ),
    )
}

// --- Headers --------------------------------------------------------------------

/** An icon button for a header; [label] is its content description. */
@Composable
fun HeaderIcon(icon: String, label: String, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label },
    ) {
        Symbol(icon, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A screen's title bar: back button when the screen has one, optional lead, title and subtitle, actions. */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    lead: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // A non-null back handler from LocalScreenBack both shows the back button and cuts the start
    // padding from 16dp to 4dp. The button brings its own spacing.
    val onBack = LocalScreenBack.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = if (onBack != null) 4.dp else 16.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (onBack != null) {
            // The fixed 40dp box centres the back button vertically against the title's first
            // line.
            Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                GlyphButton("arrow_back", "Back", onBack)
            }
            Spacer(Modifier.width(4.dp))
        }
        if (lead != null) {
            // The lead is centred in a fixed 32dp box, not the row's full height, so it stays
            // level with the first title line.
            Box(Modifier.height(32.dp), contentAlignment = Alignment.Center) {
                LeadSlot(lead)
            }
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f).padding(top = 0.dp)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.tertiary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The actions row has a fixed 32dp height. EndPrivateChip(false) always comes first, ahead
        // of the caller's actions.
        Row(Modifier.height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            EndPrivateChip(false)
            actions()
        }
    }
}

/** A section title, optionally with a subtitle, an expand marker and a click. */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    expandable: Boolean? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(min = 36.dp)
            .then(if (onClick != null) Modifier.combinedClickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The subtitle has no weight, so Row measures it first. The title's weight with fill =
        // false then lets it take only what it needs from the rest, ellipsizing only when space
        // runs out.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.tertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only an explicit true shows the marker; null and false both hide it.
        if (expandable == true) {
            Symbol("expand_more", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A smaller, indented header. Without [onClick] it is the bare title; with one it becomes a
 * clickable row that also shows [subtitle] and the expand marker.
 */
@Composable
fun SubHeader(
    title: String,
    subtitle: String? = null,
    expandable: Boolean? = null,
    onClick: (() -> Unit)? = null,
) {
    // Without a click handler, only the bare title is drawn, and subtitle and expandable are
    // ignored.
    if (onClick == null) {
        Text(
            title,
            Modifier.padding(start = 56.dp, top = 8.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .combinedClickable(onClick = onClick)
            .padding(start = 56.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in SectionHeader, the unweighted subtitle is measured first and the title shrinks
            // into the remaining space.
            Text(
                title,
                Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only an explicit true shows the expand marker; null and false both hide it.
        if (expandable == true) {
            Symbol("expand_more", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
