/*
 * Builds composable rows for a picker sheet from UI models. SheetLine turns a SheetLineUi into a
 * ListLine and picks its trailing end. SheetLines stacks such lines, and SheetStart lays out the
 * matter above them. ShotLine is a row that toggles whether a screenshot is attached, and
 * SiteOrKey chooses a leading icon for an ItemRef.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.GlyphLine
import com.alvitec.app.ui.kit.GlyphState
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.LineEnd
import com.alvitec.app.ui.kit.ListLine
import com.alvitec.app.ui.kit.Kit.PictureGrid
import com.alvitec.app.ui.kit.Kit.PictureRow
import com.alvitec.app.ui.kit.SiteIcon
import com.alvitec.core.vault.ItemRef

@Composable
fun SheetLine(ui: SheetLineUi, keyboardUp: Boolean) {
    // The trailing end is chosen from chip and marked. Both present gives a chip plus an enter
    // action, and only one present gives that one alone. Neither present gives null, so the line
    // has no end.
    val end: LineEnd? = when {
        ui.chip != null && ui.marked -> LineEnd.ChipEnter(ui.chip, ui.onChip, keyboardUp, ui.onClick)
        ui.chip != null -> LineEnd.Chip(ui.chip, ui.onChip)
        ui.marked -> LineEnd.Enter(keyboardUp, ui.onClick)
        else -> null
    }
    ListLine(
        second = ui.second,
        title = ui.title,
        written = ui.written,
        lead = ui.lead,
        end = end,
        dimmed = ui.dimmed,
        onClick = ui.onClick,
    )
}

@Composable
fun SheetLines(list: List<SheetLineUi>, keyboardUp: Boolean) = Column(Modifier.fillMaxWidth()) {
    // Keying each line by its key keeps Compose state tied to the item rather than to its position
    // when the list changes.
    list.forEach { key(it.key) { SheetLine(it, keyboardUp) } }
}

/** A picker's leading matter: an optional parts line, an optional line,
 *  and the pictures, laid out as a grid or as a row. */
@Composable
fun SheetStart(
    parts: List<SheetPart>?,
    unfiled: SheetLineUi?,
    shots: List<ItemRef>,
    asGrid: Boolean,
) {
    if (parts != null) GlyphLine(parts)
    // This line is always drawn with keyboardUp false, whatever the sheet's keyboard state.
    unfiled?.let { SheetLine(it, keyboardUp = false) }
    // An empty shots list draws no picture section at all.
    if (shots.isNotEmpty()) {
        if (asGrid) PictureGrid(shots) else PictureRow(shots)
    }
}

@Composable
fun ShotLine(ui: ShotUi, onToggle: () -> Unit) {
    // Tapping anywhere in the row and tapping the checkbox button both call the same onToggle.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(onClick = onToggle)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp slot keeps the titles aligned whatever size the thumbnail has.
        Box(Modifier.padding(start = 16.dp).width(28.dp), contentAlignment = Alignment.Center) {
            Thumbnail(ui.thumbnail)
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text fill the remaining width, which pushes the button to the row's
        // end.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(ui.title, style = KitType.ListTitle, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            Text(
                if (ui.attached) "Attached · sent with the text" else "Not attached · tap to attach",
                style = KitType.Second,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        GlyphButton(
            icon = if (ui.attached) "check_box" else "check_box_outline_blank",
            desc = if (ui.attached) "Detach the screenshot" else "Attach the screenshot",
            state = if (ui.attached) GlyphState.Live else GlyphState.Normal,
            onClick = onToggle,
        )
    }
}

@Composable
fun SiteOrKey(ref: ItemRef) {
    val site = ref.site
    // When the ref has no site, a generic key icon is shown instead.
    if (site != null) SiteIcon(site) else LeadIcon("key")
}
