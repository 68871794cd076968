/*
 * Compose UI for a page's sheet of "things", drawn from a ThingsUi snapshot, with every user
 * action forwarded to a ThingsActions callback. PageThings stacks the header, icon line, optional
 * translate pill, a scrolling list of sources and a bottom row of controls. Which editor, menu or
 * card is showing is held in flags remembered locally by each composable, so nothing here writes
 * back to the ui models. Tapping the header (only when there is a site) sets a flag that replaces
 * the whole stack with AddressEdit. Menu entries are built from the ui fields, so they appear only
 * when they apply to the page.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.GlyphState
import com.alvitec.app.ui.kit.HandleSpace
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LeadSlot
import com.alvitec.app.ui.kit.LineLead
import com.alvitec.app.ui.kit.Kit.MarkButton
import com.alvitec.app.ui.kit.MenuWord
import com.alvitec.app.ui.kit.SourceLine
import com.alvitec.app.ui.kit.WordMenu
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.kit.Kit.rowInk

// Text size stops, in percent.
val TEXT_SIZES = listOf(80, 90, 100, 110, 125, 150, 175)
val PILL_H = 40.dp
val PILL_GAP = 4.dp

// The translate pill, laid out against the width it is given.
@Composable fun TranslatePill(ui: PillUi, actions: ThingsActions) {
    var unhinge by remember { mutableStateOf(false) }
    // Density is a composition local, so it is read here, in composable scope, and handed to
    // render.
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 8.dp)) {
        // Drawing is left to the PillUi. It is called inside the BoxWithConstraints content, so it
        // sees the width left after 16dp of padding on each side. The lambda lets it set the local
        // remembered flag.
        ui.render(actions, density) { unhinge = it }
    }
}

/**
 * The translate pill: "Translate" or "Translated" with the languages as "fr → en", tapping it
 * translates or shows the original; beside it, when the page's language can be kept translated,
 * an "Always" pill that is selected while that wish stands. The two pills sit in one row when
 * they fit the width in [density]'s pixels, else [onUnhinge] is told so they can be stacked.
 */
@Composable fun PillUi.render(actions: ThingsActions, density: Density, onUnhinge: (Boolean) -> Unit) {
    val c = MaterialTheme.colorScheme
    @Composable fun pill(word: String, mark: String, selected: Boolean, onClick: () -> Unit) = Box(
        Modifier.height(PILL_H).clip(CircleShape)
            .background(if (selected) c.primary else c.surfaceContainerHighest)
            .clickable(onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { PillLabel(word, mark, selected) }
    Row(Modifier.onSizeChanged { size -> onUnhinge(with(density) { size.width.toDp() } < PILL_H * 4) },
        horizontalArrangement = Arrangement.spacedBy(PILL_GAP)) {
        pill(if (translated) "Translated" else "Translate", "$from \u2192 $to", translated, actions.onTranslate)
        always?.let { on -> pill("Always", if (on) "\u2713" else "+", on, actions.onAlways) }
    }
}

// The page's things: header, icon line, translate pill, sources and the
// bottom controls. Tapping the header swaps in the address editor.
@Composable fun PageThings(ui: ThingsUi, actions: ThingsActions) {
    val items = ui.sources
    // When true, the address editor replaces the normal content. Only the header tap sets it, and
    // only while there is a site.
    var bar by remember { mutableStateOf(false) }
    // The union takes the larger inset on each side, so the column clears the keyboard while the
    // address is edited and the navigation bar otherwise.
    Column(Modifier.fillMaxWidth()
        .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
        .padding(top = HandleSpace.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Both conditions are checked, so if the site becomes null while bar is still true, the
        // normal content shows again.
        if (bar && ui.site != null) {
            // pathFrom becomes the start of the initial selection in the field.
            AddressEdit(ui.address, ui.pathFrom, actions.onTyped, actions.onGo)
            Spacer(Modifier.height(16.dp))
        } else {
            // Taps without a site are dropped here. The long press is guarded separately inside
            // ThingsHeader.
            ThingsHeader(ui, { if (ui.site != null) bar = true }, actions.onCopyAddress)
            IconLine(ui, actions)
            ui.pill?.let { TranslatePill(it, actions) }
            if (items.isNotEmpty()) {
                // weight(1f) gives the source list only the height left over and makes it scroll,
                // so the divider and bottom row stay on screen however many sources there are.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    items.forEach { source ->
                        SourceLine(source.title.ifBlank { source.site }, source.site, rememberSiteIcon(source.site), Modifier) { actions.onSource(source) }
                    }
                }
            }
            HorizontalDivider(Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
            BottomLine(ui, actions)
        }
    }
}

// Address field: focuses itself and raises the keyboard, with the path selected.
@Composable fun AddressEdit(value: String, start: Int, onTyped: (String) -> Unit, onGo: (String) -> Unit) {
    val focus = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // The selection runs from start to the end of the text, with start clamped into range. For a
    // 20-character value, start 8 selects 8..20, start 30 becomes an empty selection at 20, and -3
    // selects everything. Because remember has no key, a later change to value does not reset the
    // field.
    var field by remember { mutableStateOf(TextFieldValue(value, selection = TextRange(start.coerceIn(0, value.length), value.length))) }
    // Keyed on Unit, this runs once when the editor enters composition. Focus is requested before
    // the keyboard is shown, and the controller may be null.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        controller?.show()
    }
    // The local field is updated first so that cursor and selection survive recomposition. onTyped
    // receives only the text.
    BasicTextField(field, { field = it; onTyped(it.text) },
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp).focusRequester(focus),
        singleLine = true, textStyle = KitType.Field.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onGo(field.text) }),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface),
        decorationBox = { inner -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) { inner() } }
    )
}

// Tap opens the address editor; long press copies the address when there is a site.
@Composable fun ThingsHeader(ui: ThingsUi, onTap: () -> Unit, onLongPress: () -> Unit) {
    val site = ui.site
    // This is the accessibility label for the long-press action.
    val copyLabel = "Copy the address"
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp)
        .combinedClickable(onLongClickLabel = copyLabel, onLongClick = if (site != null) onLongPress else null, onClick = onTap)
        .padding(start = 0.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
    ) {
        Box(Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
            Row(verticalAlignment = Alignment.Top) {
                // With a site, the lead shows that site and its icon; otherwise it shows the logo.
                LeadSlot(if (site != null) LineLead.Site(site, rememberSiteIcon(site)) else LineLead.Logo)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With no site, the title uses the plain written style. A site's title uses the
            // list-title style at weight 500, and both use 16sp on 22sp lines.
            val style = if (site == null) {
                KitType.Written.copy(fontSize = 16.sp, lineHeight = 22.sp)
            } else {
                KitType.ListTitle.copy(fontSize = 16.sp, fontWeight = FontWeight(500), lineHeight = 22.sp)
            }
            // The title may wrap to three lines before it ellipsizes, while the domain below is
            // kept to one.
            Text(ui.title, color = MaterialTheme.colorScheme.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 3, style = style)
            Text(ui.domain, Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, style = KitType.Second)
        }
    }
}

@Composable fun IconLine(ui: ThingsUi, actions: ThingsActions) {
    val shield = ui.shield
    // sheet opens the shield card, more opens the overflow menu and sizes opens the text-size
    // menu.
    var sheet by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    var sizes by remember { mutableStateOf(false) }
    val site = ui.site
    Box(Modifier.padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The safety button appears only when a verdict exists, and a Bad look is tinted with
            // the error colour.
            if (shield != null) {
                val look = shield.look
                GlyphButton(look.glyph, "How safe this page is", { sheet = true }, tint = if (look == ShieldLook.Bad) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
            GlyphButton("share", "Share", actions.onShare)
            GlyphButton("print", "Print", actions.onPrint)
            GlyphButton("more_vert", "More", { more = true })
        }
        // The card is composed only when there is a shield, and its visibility follows sheet.
        if (shield != null) ShieldCard(sheet, shield) { sheet = false }
        // Both menus are anchored at the top end, beside the More button, and raised 8dp.
        Box(Modifier.align(Alignment.TopEnd).padding(end = 4.dp)) {
            // Entries that don't apply to this page are left out.
            WordMenu(more, { more = false }, listOfNotNull(
                MenuWord("Text size", false, "${ui.textSize}%", onClick = { sizes = true }),
                ui.desktop?.let { MenuWord("Desktop site", it, onClick = actions.onDesktop) },
                if (site != null) MenuWord("Copy link", false, onClick = actions.onCopyLink) else null,
                if (site != null) MenuWord("Add to home screen", false, onClick = actions.onHomeScreen) else null,
                if (ui.video) MenuWord("Download video", false, onClick = actions.onVideo) else null
            ), DpOffset(0.dp, (-8).dp))
            // Each stop is checked when it equals the current size; with textSize 110, only "110%"
            // carries the check. The stops come from ui.textSizes, not from TEXT_SIZES directly.
            WordMenu(sizes, { sizes = false },
                ui.textSizes.map { size -> MenuWord("$size%", size == ui.textSize, onClick = { actions.onTextSize(size) }) },
                DpOffset(0.dp, (-8).dp))
        }
    }
}

// The page's safety verdict, shown as a dropdown card.
@Composable fun ShieldCard(open: Boolean, ui: ShieldUi, onClose: () -> Unit) {
    // The error colour is passed to label so the ShieldUi can use it in the text it builds.
    val alert = MaterialTheme.colorScheme.error
    // Elevation is set to zero and replaced by a 1dp outline border, with the card shifted 8dp
    // right and 8dp up.
    DropdownMenu(open, onClose, offset = DpOffset(8.dp, (-8).dp), shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp, shadowElevation = 0.dp,
        border = BorderStroke(1f.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Text(ui.label(alert), Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
    }
}

@Composable fun BottomLine(ui: ThingsUi, actions: ThingsActions) {
    // SpaceBetween spreads whatever buttons are present, so the gaps widen when Reload is left
    // out.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        GlyphButton("arrow_back", "Back", actions.onBack)
        // Forward always stays in the row. When ui.canForward is false it is drawn dimmed, but it
        // is still passed onForward.
        GlyphButton("arrow_forward", "Forward", actions.onForward, state = if (ui.canForward) GlyphState.Normal else GlyphState.Dimmed)
        // Reload appears only when there is a site.
        if (ui.site != null) GlyphButton("refresh", "Reload", actions.onReload)
        GlyphButton("close", "Close page", actions.onClose)
        // ui.turning is handed to the mark button together with the AlviTec action.
        MarkButton(rowInk(false), ui.turning, actions.onAlviTec)
    }
}

// A pill's label and trailing mark; the label takes on-primary ink when selected.
@Composable fun PillLabel(word: String, mark: String, selected: Boolean) {
    // Only the word follows the selected state.
    val ink = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(word, color = ink, maxLines = 1, style = KitType.Word)
        // The mark is given no ink of its own, so its colour comes from its style or the
        // surrounding content colour rather than from selected.
        Text(mark, Modifier.padding(start = 8.dp), textAlign = TextAlign.Center, maxLines = 1, style = KitType.Word.copy(fontSize = 17.sp))
    }
}

// A language's menu label: its flag, when it has one, before its name, e.g. "🇫🇷 French".
@Composable fun LanguageUi.label() = Text(listOfNotNull(flag, name).joinToString(" "), maxLines = 1)

// Target languages as a dropdown; the chosen one carries a check.
@Composable fun LanguageMenu(open: Boolean, options: List<LanguageUi>, onPick: (LanguageUi) -> Unit, onDismiss: () -> Unit, fuller: Boolean = true) {
    // The menu's height is capped at 360dp, so a long list of languages scrolls inside it.
    DropdownMenu(open, onDismiss, modifier = Modifier.heightIn(max = 360.dp), offset = DpOffset(0.dp, (-8).dp),
        shape = RoundedCornerShape(16.dp), containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp, shadowElevation = 0.dp,
        border = BorderStroke(1f.dp, MaterialTheme.colorScheme.outlineVariant)) {
        // fuller adds a heading above the options; it is on by default.
        if (fuller) Text("Translate pages into", Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = KitType.Second)
        // Each pick calls onPick before onDismiss, so the menu closes after every choice, and only
        // the chosen language shows a check.
        options.forEach { lang ->
            DropdownMenuItem({ lang.label() }, { onPick(lang); onDismiss() }, Modifier.height(44.dp).width(236.dp),
                trailingIcon = if (lang.chosen) { { Icon(Icons.Filled.Check, contentDescription = null) } } else null)
        }
    }
}
