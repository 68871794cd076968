/*
 * Provides the pieces every bottom sheet is assembled from. KitSheet hosts the content in a modal
 * sheet that applies no window insets of its own, so SheetBody inside it does the scrolling and
 * the navigation-bar and keyboard padding. ListLine and SourceLine both follow the same layout: a
 * LeadSlot, a weighted TwoLines column that takes the leftover width, and an optional trailing
 * piece. AskField keeps a local TextFieldValue mirrored to the caller's string and sends only text
 * changes back. watchDragUp is a pointer-input helper that lets an ancestor notice an upward swipe
 * without taking events from its children.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

// Shared building blocks for the app's bottom sheets: the sheet itself, its body, its
// handle, list rows, chips, a dropdown and the ask field.

/** The sheet panel's shape. */
val SheetShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)

/**
 * The panel every sheet in the app shares: a ModalBottomSheet in surfaceContainerLow.
 * It skips the partially expanded state, so it is either hidden or fully open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KitSheet(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Accepting every value change lets a swipe down or a scrim tap always hide the sheet. The
    // state is remembered, so recomposition keeps the same open or hidden position.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { true },
    )
    // Zero content insets leave all inset handling to the content, and SheetBody pads for the
    // navigation bar and keyboard itself. A zero tonal elevation keeps the container exactly
    // surfaceContainerLow.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = SheetShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 0.dp,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        content()
    }
}

/**
 * The content treatment every sheet shares: scroll when the content is taller than the
 * room there is, clear the navigation bar and keyboard insets, and put 16dp between
 * the children.
 */
@Composable
fun SheetBody(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The inset padding comes after verticalScroll, so it sits inside the scrolled content and the
    // last child can scroll above the keyboard. The union takes the larger inset on each side
    // rather than the sum: with a 48dp navigation bar and a 300dp keyboard, the bottom padding is
    // 300dp, plus the 24dp below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
            .padding(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** The drag affordance — 32dp wide, 4dp high, onSurfaceVariant at 40%. */
@Composable
fun SheetHandle() {
    // The outer box spans the width only to center the bar, with an 8dp gap above it.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 2dp corner radius on a 4dp-high bar makes both ends fully round.
        Box(
            Modifier
                .size(32.dp, 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)),
        )
    }
}

// ── rows ─────────────────────────────────────────────────────────────────────────────

/**
 * A list row: a lead, a title over an optional secondary line, and an optional end.
 * A disabled row is dimmed and does not react to taps.
 */
@Composable
fun ListLine(
    title: String,
    lead: LineLead,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    titleMono: Boolean = false,
    end: LineEnd? = null,
    disabled: Boolean = false,
    onClick: () -> Unit = {},
) {
    // The minimum height follows whether a secondary line exists: 52dp with one, 48dp without. The
    // alpha is applied last in the chain, so a disabled row dims its lead, text and end together.
    // Only the end has padding, so the lead starts at the row's edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (secondary != null) 52.dp else 48.dp)
            .line(if (disabled) null else onClick)
            .padding(end = 16.dp)
            .then(if (disabled) Modifier.alpha(0.5f) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every lead is tinted onSurfaceVariant, whatever kind of lead it is.
        LeadSlot(lead, MaterialTheme.colorScheme.onSurfaceVariant)
        // The weight gives the text column all the width the lead and end leave over, so a long
        // title is cut off with an ellipsis instead of pushing the end off the row.
        TwoLines(
            title = title,
            secondary = secondary,
            titleStyle = if (titleMono) KitType.Written else KitType.ListTitle,
            modifier = Modifier.weight(1f),
        )
        // Every non-null end gets a 12dp gap from the text, and a null end draws nothing.
        when (end) {
            null -> Unit
            is LineEnd.Age ->
                Text(
                    text = end.text,
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = KitType.Second,
                )
            is LineEnd.Chip ->
                Box(Modifier.padding(start = 12.dp)) { WordChip(end.label, end.onClick) }
            is LineEnd.Enter ->
                Box(Modifier.padding(start = 12.dp)) { EnterChip(end.keyboardUp, end.onClick) }
            is LineEnd.ChipEnter ->
                // A word chip and Enter, side by side.
                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip and the Enter key take separate callbacks, onChip and onEnter.
                    WordChip(end.label, end.onChip)
                    EnterChip(end.keyboardUp, end.onEnter)
                }
        }
    }
}

/**
 * The row a reading pane leads with: the site's glyph, the title over the site, and an
 * outward arrow.
 */
@Composable
fun SourceLine(
    title: String,
    secondary: String,
    center: ImageBitmap?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Unlike ListLine, this row is always clickable and always has a secondary line, so its
    // minimum height is fixed at 52dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .line(onClick)
            .padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The secondary text also serves as the site label for the lead. center may be null, and
        // LineLead.Site receives it as it is.
        LeadSlot(LineLead.Site(secondary, center))
        // The extra 12dp end padding keeps the ellipsized text clear of the arrow glyph.
        TwoLines(
            title = title,
            secondary = secondary,
            titleStyle = KitType.ListTitle,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        )
        KitGlyph(name = "arrow_outward")
    }
}

/**
 * Stacks a one-line title over an optional one-line secondary, both cut off with an ellipsis,
 * inside 6dp of vertical padding. When secondary is null only the title is drawn, so the column is
 * shorter, which fits the 48dp minimum ListLine uses for that case. The title takes the style the
 * caller passes, while the secondary always uses KitType.Second in onSurfaceVariant.
 */
@Composable
fun TwoLines(
    title: String,
    secondary: String?,
    titleStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = titleStyle,
        )
        if (secondary != null) {
            Text(
                text = secondary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = KitType.Second,
            )
        }
    }
}

/** The [+ word] chip: a capsule on surfaceContainerHighest holding a single-line label. */
@Composable
fun WordChip(label: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The height is fixed at 26dp. The clip comes before the background so the fill takes the
    // capsule shape, and the padding comes after line, so the 10dp sides are part of the area line
    // wraps.
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(Capsule)
            .background(colors.surfaceContainerHighest)
            .line(onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = colors.onSurface,
            maxLines = 1,
            style = KitType.SecondMedium,
        )
    }
}

/** The dropdown wearing the app's vocabulary — shape, outline, and rows that are words. */
@Composable
fun WordMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<MenuWord>,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
) {
    // Both elevations are zero, so the 1dp outlineVariant border alone separates the menu from
    // what lies behind it.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        offset = offset,
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Each item asks for the menu to close before running its own action. The trailing text
        // shows item.value and has no line limit.
        items.forEach { item ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = item.label,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        style = KitType.Menu,
                    )
                },
                onClick = {
                    onDismiss()
                    item.onClick()
                },
                trailingIcon = {
                    Text(
                        text = item.value.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = KitType.Menu,
                    )
                },
            )
        }
    }
}

/**
 * The ask field: a rounded, outlined text field with a placeholder, a clear button once
 * there is text, and an optional Enter chip. The frame is drawn around the text in the
 * decoration box.
 *
 * @param onValueChange fires on every keystroke.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AskField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String,
    focusRequester: FocusRequester = remember { FocusRequester() },
    maxLines: Int = 1,
    onSubmit: () -> Unit,
    onSend: (() -> Unit)? = null,
) {
    // The same interaction source is given to BasicTextField, so its focus state drives the border
    // width and color in the decoration box.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(16.dp)
    // This is read at composition time and only chooses the Enter chip's glyph.
    val imeVisible = WindowInsets.isImeVisible
    // Keeps the selection locally; resynced whenever the caller's text differs.
    val fieldState = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the caller changes the text from outside, for example by clearing it, the local value
    // is rebuilt and the caret moves to the end. Setting "" gives an empty field with the
    // selection at 0..0.
    if (fieldState.value.text != value) {
        fieldState.value = TextFieldValue(value, TextRange(value.length))
    }
    // The preview handler sees a hardware Enter key-down before the field does. Returning true
    // consumes it, so Enter submits and never inserts a newline, even when maxLines is above 1.
    // Key-ups and all other keys return false and reach the field. The handler is keyed on
    // onSubmit, so a new callback replaces the old one.
    val onKey: (KeyEvent) -> Boolean = remember(onSubmit) {
        { event ->
            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                onSubmit()
                true
            } else {
                false
            }
        }
    }
    val onGo: KeyboardActionScope.() -> Unit = remember(onSubmit) { { onSubmit() } }
    // Every change is stored locally so caret and selection moves are kept, but the caller hears
    // only about text changes. Moving the caret inside "abc" updates the selection without calling
    // onValueChange. The lambda is keyed on value, so the comparison uses the current text.
    val onFieldChange: (TextFieldValue) -> Unit = remember(value, onValueChange) {
        { next ->
            fieldState.value = next
            if (next.text != value) onValueChange(next.text)
        }
    }
    // The field becomes single-line exactly when maxLines is 1.
    BasicTextField(
        value = fieldState.value,
        onValueChange = onFieldChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(onKey),
        textStyle = KitType.Field.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = onGo),
        singleLine = maxLines == 1,
        maxLines = maxLines,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .border(
                        if (focused) 1.5.dp else 1.dp,
                        if (focused) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant,
                        shape,
                    )
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted box leaves room for the clear and send buttons. The 13dp vertical
                // padding applies only to multi-line fields.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(vertical = if (maxLines > 1) 13.dp else 0.dp),
                ) {
                    // The placeholder and the inner field share one Box and are stacked, so the
                    // caret draws over the placeholder. It follows the caller's value, not the
                    // local state.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = KitType.Field,
                        )
                    }
                    innerTextField()
                }
                if (value.isNotEmpty()) {
                    // Clearing only reports "" to the caller. The local state catches up on the
                    // next composition through the resync check above.
                    val onClear: () -> Unit = remember(onValueChange) { { onValueChange("") } }
                    GlyphButton("close", "Clear", onClear, buttonSize = 40.dp, clipSize = 42.dp)
                }
                // Send needs both a handler and non-blank text: "  " shows the clear button but
                // not the Enter chip.
                if (onSend != null && value.isNotBlank()) {
                    Box(Modifier.padding(start = 2.dp, end = 6.dp)) {
                        EnterChip(imeVisible, onSend)
                    }
                }
            }
        },
    )
}

/**
 * The small Enter key: a filled inverseSurface capsule. It shows ↵ while the keyboard is
 * up and ↑ otherwise.
 */
@Composable
fun EnterChip(keyboardUp: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The fixed 40 by 26dp size makes every Enter key match, and the button role describes it to
    // accessibility services.
    Box(
        modifier = Modifier
            .size(40.dp, 26.dp)
            .clip(Capsule)
            .background(colors.inverseSurface)
            .line(onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        KitGlyph(
            name = if (keyboardUp) "keyboard_return" else "arrow_upward",
            tint = colors.inverseOnSurface,
            size = 16.dp,
        )
    }
}

/** A row of glyph buttons spread evenly across the width. */
@Composable
fun GlyphLine(
    glyphs: List<LineGlyph>,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween puts the first and last buttons at the edges inside the 4dp padding. A single
    // glyph sits at the start.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Each button's state is passed through unchanged from its LineGlyph.
        glyphs.forEach { g -> GlyphButton(g.name, g.description, g.onClick, state = g.state) }
    }
}

/**
 * Calls [onUp] once a press has travelled more than [threshold] px upward in total,
 * watching events in the initial pass so the children still receive them.
 */
suspend fun PointerInputScope.watchDragUp(threshold: Float, onUp: () -> Unit) {
    // Each pass of awaitEachGesture follows one press from down to release, so the threshold can
    // be crossed again on the next press.
    awaitEachGesture {
        // requireUnconsumed = false accepts a press even if something already consumed it. The
        // Initial pass reaches this ancestor before its children, and nothing here consumes
        // events.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var travelled = 0f
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the first pointer drops out of the event, the gesture ends without a call.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            // Releasing before the threshold is crossed ends the gesture without a call.
            if (!change.pressed) return@awaitEachGesture
            // Y grows downward, so upward movement adds negative amounts and downward movement
            // cancels it out. With a threshold of 100: up 60, down 20, then up 70 gives a total of
            // -110, which fires.
            travelled += change.position.y - change.previousPosition.y
            if (travelled < -threshold) {
                onUp()
                // Returning right away limits onUp to at most once per press.
                return@awaitEachGesture
            }
        }
    }
}
