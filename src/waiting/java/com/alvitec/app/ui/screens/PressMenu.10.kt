/*
 * Draws two composables: a 56dp top bar and a single tappable word. In the top bar, the title
 * takes the space between a back button and an optional overflow button. The overflow menu's open
 * state lives only in this bar: the overflow button sets it, and both dismissing the menu and
 * choosing a word clear it. Each menu word is copied with a wrapped action, so callers pass plain
 * MenuWord values.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.MenuWord
import com.alvitec.app.ui.kit.WordMenu

/**
 * Top bar with a back button, a single-line title and, when [menu] is not empty,
 * an overflow button that opens a word menu.
 */
@Composable
fun TopLine(title: String, onBack: () -> Unit, menu: List<MenuWord>) {
    // Keeps whether the overflow menu is open across recompositions; it starts closed again
    // whenever TopLine re-enters composition.
    val more = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphButton("arrow_back", "Back", onBack, Modifier.padding(start = 6.dp))
        Spacer(Modifier.width(2.dp))
        // With weight(1f), the title takes whatever width remains, so a long title is cut with an
        // ellipsis rather than pushing the overflow button off the bar.
        Text(
            title, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = KitType.Field.copy(fontWeight = FontWeight.Medium),
        )
        val items = menu
        if (items.isNotEmpty()) {
            Box(contentAlignment = Alignment.TopStart) {
                GlyphButton("more_vert", "More", { more.value = true })
                // The open flag is passed first, and the second lambda clears it so the menu can
                // close without a selection.
                WordMenu(
                    more.value,
                    { more.value = false },
                    items.map { item ->
                        // Selecting a word closes the menu before running its action.
                        val onSelect = remember(item) {
                            {
                                more.value = false
                                item.onSelect()
                            }
                        }
                        item.copy(onSelect = onSelect)
                    },
                )
            }
        }
    }
}

/** A single tappable word, centred in a rounded touch target at least 48dp tall. */
@Composable
fun WordAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping before clickable keeps the press ripple inside the circle, and padding after
    // clickable makes the padded area part of the touch target.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            style = KitType.Word,
        )
    }
}
