/*
 * Builds two sheet screens from caller-supplied data and callbacks, plus row helpers in the same
 * style. The first-run screen shows a heading, a row for each example phrase, a rounded import
 * button and a picture grid. The history screen has a back header, an optional notice and lines
 * that are deleted by swiping. Taps and deletions go straight to the lambdas carried by each item,
 * so this code holds no state except each history line's swipe state.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.line
import com.alvitec.app.ui.kit.SerifDisplay

/**
 * Emits its heading, list, button and grid as sibling children with no wrapping container, so the
 * caller's parent layout decides how they are arranged.
 */
@Composable
fun SheetFirstRun(
    examples: List<ExampleUi>,
    onImport: () -> Unit,
    pictures: ArrayList<com.alvitec.app.ppai.PicLine>,
) {
    Text(
        "Type or say what you want.",
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp),
        style = KitType.Value.copy(fontFamily = SerifDisplay),
        color = MaterialTheme.colorScheme.onSurface,
    )
    Column(Modifier.fillMaxWidth()) {
        // Each example becomes one row that runs its own onClick, and rows keep the list's order;
        // an empty list leaves the import button directly under the heading.
        for (e in examples) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .line(onClick = e.onClick)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted words are measured after the unweighted description, so a long
                // phrase is cut with an ellipsis while the description keeps its full width.
                Text(e.words, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = KitType.Field, color = MaterialTheme.colorScheme.onSurface)
                Text(e.does, modifier = Modifier.padding(start = 12.dp), maxLines = 1,
                    style = KitType.Second, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // The import entry as a real, rounded button below the examples.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .line(onClick = onImport),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 40dp slot centres the glyph and makes the title always start at the same offset,
        // whatever the glyph's own size.
        Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
            KitGlyph(
                "key",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Text(
            "Import your passwords",
            modifier = Modifier.weight(1f),
            style = KitType.ListTitle,
            color = MaterialTheme.colorScheme.onSurface,
        )
        KitGlyph(
            "chevron_right",
            modifier = Modifier.padding(end = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The grid comes last, after the import button, and gets the same list instance the caller
    // passed in.
    Kit.PictureGrid(pictures)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetHistory(
    lines: ArrayList<HistoryLineUi>,
    notice: String?,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphButton("arrow_back", "Back", onClick = onBack)
            Spacer(Modifier.width(4.dp))
            Text("History", style = KitType.Word,
                color = MaterialTheme.colorScheme.onSurface)
        }
        // Rendered only when notice is non-null; an empty string still takes up the 12dp top and
        // bottom padding.
        if (notice != null) Text(notice,
            modifier = Modifier.padding(start = 56.dp, end = 16.dp, bottom = 12.dp, top = 12.dp),
            style = KitType.Body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Swiping a line away deletes it; each line keeps its own swipe state, keyed by the line.
        for (l in lines) key(l.key) {
            // A swipe in either direction counts as dismissal and calls onDelete. Returning true
            // always accepts the new value, so the row stays swiped away until the caller drops it
            // from lines.
            val dismiss = rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    if (value != SwipeToDismissBoxValue.Settled) l.onDelete()
                    true
                },
            )
            SwipeToDismissBox(
                state = dismiss,
                backgroundContent = { },
                content = { HistoryLine(l) },
            )
        }
    }
}

/** The undo line, with its time stamp. */
@Composable
private fun UndoLine(stamp: String, onUndo: () -> Unit) {
    // Unlike the example rows, this row adds no horizontal padding, so the surrounding container
    // sets its inset from the sheet's edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .line(onClick = onUndo)
            .sizeIn(minHeight = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Undo",
            modifier = Modifier.weight(1f),
            style = KitType.ListTitle,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(stamp, modifier = Modifier.padding(start = 12.dp),
            style = KitType.Second, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Lays out like an example row, but adds 8dp of vertical padding and sets no ellipsis, so overlong
 * words are simply cut off at the edge.
 */
@Composable
private fun GhostStart(words: String, does: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .line(onClick = onClick)
            .sizeIn(minHeight = 48.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(words, modifier = Modifier.weight(1f), maxLines = 1,
            style = KitType.Field, color = MaterialTheme.colorScheme.onSurface)
        Text(does, modifier = Modifier.padding(start = 12.dp), maxLines = 1,
            style = KitType.Second, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
