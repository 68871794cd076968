/*
 * building blocks for an answer sheet and its action rows: AnswerSheetContent stacks the question
 * line, a body picked by the request's current Shown state, and a follow-up field, and sends every
 * tap through the AnswerActions callbacks. the follow-up draft lives in saveable state keyed on
 * the question. ActButton draws the pill used by ActRow and ApplyLine, where ApplyLine puts
 * explanatory text beside one action.
 */
@file:JvmMultifileClass
@file:JvmName("PressMenuKt")

package com.alvitec.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.kit.Kit.AnswerBody
import com.alvitec.app.ui.kit.Kit.AnswerSource
import com.alvitec.app.ui.kit.Kit.AnswerValue
import com.alvitec.app.ui.kit.AppFrame
import com.alvitec.app.ui.kit.AskField
import com.alvitec.app.ui.kit.BarWord
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.GlyphLine
import com.alvitec.app.ui.kit.GlyphState
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.LineEnd
import com.alvitec.app.ui.kit.LineGlyph
import com.alvitec.app.ui.kit.LineLead
import com.alvitec.app.ui.kit.ListLine
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.MenuWord
import com.alvitec.app.ui.kit.Kit.PageBar
import com.alvitec.app.ui.kit.PagePictureUi
import com.alvitec.app.ui.kit.Kit.PictureGrid
import com.alvitec.app.ui.kit.Kit.PictureRow
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.kit.PrMenu
import com.alvitec.app.ui.kit.Kit.QuestionLine
import com.alvitec.app.ui.kit.Kit.ReviewChoice
import com.alvitec.app.ui.kit.Kit.ReviewFact
import com.alvitec.app.ui.kit.Kit.ReviewLabel
import com.alvitec.app.ui.kit.Kit.ReviewNote
import com.alvitec.app.ui.kit.SerifDisplay
import com.alvitec.app.ui.kit.SiteIcon
import com.alvitec.app.ui.kit.SmallIcon
import com.alvitec.app.ui.kit.WordMenu
import com.alvitec.app.ui.kit.Kit.WorkLine
import com.alvitec.app.ui.kit.line
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.theme.secret
import com.alvitec.core.agents.Step
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskView
import com.alvitec.core.request.AnswerSheet
import com.alvitec.core.request.Shown
import com.alvitec.core.vault.ItemRef
import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Option
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.RoundChip
import kotlin.math.roundToInt

// a full-width row of buttons, pushed to the end
@Composable
fun ActRow(
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End,
    ) {
        content()
    }
}

// a pill button with an optional glyph before its word. enabled ones are
// inked; disabled ones go quiet and ignore taps
@Composable
fun ActButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    glyph: String?,
    enabled: Boolean = true,
) {
    val c = MaterialTheme.colorScheme
    // enabled pills swap to the inverse pair so they stand out against the surface; disabled ones
    // use the muted onSurfaceVariant on surfaceContainerHighest
    val content = if (enabled) c.inverseOnSurface else MaterialTheme.colorScheme.onSurfaceVariant
    val face = if (enabled) c.inverseSurface else MaterialTheme.colorScheme.surfaceContainerHighest
    // clip comes before background, so the rectangle fill is cut to the circle. clickable comes
    // before padding, so the padding area also takes taps
    val row = Modifier
        .height(40.dp)
        .clip(CircleShape)
        .background(face, RectangleShape)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = 16.dp)
    Row(
        modifier = row,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // with no glyph the spacer is skipped too, so the label sits right at the start padding
        if (glyph != null) {
            KitGlyph(glyph, size = 18.dp, tint = content)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label,
            color = content,
            style = KitType.Word,
            maxLines = 1,
        )
    }
}

// the question, then whatever the request shows right now, then a field
// for a follow-up
@Composable
fun ColumnScope.AnswerSheetContent(
    sheet: AnswerSheet,
    actions: AnswerActions,
) {
    val shown = sheet.shown
    QuestionLine(sheet.question, onReAsk = actions.onSearch, onDismiss = actions.onClose)
    // one branch per state; the question line above and the ask field below show in every state
    when (shown) {
        is Shown.Working -> {
            WorkLine(shown.doing, onStop = actions.onStop)
        }
        is Shown.Answer -> {
            // the value block only appears when the answer has a value, and copy gets that same
            // value
            shown.value?.let { value ->
                AnswerValue(value, onCopy = { actions.onCopy(value) })
            }
            // only the body text is selectable, not the value or the source row
            SelectionContainer {
                AnswerBody(shown.text)
            }
            shown.source?.let { source ->
                val url = source.url
                // bare host of the source, for the label and its icon
                val site = remember(url) {
                    url.substringAfter("://", url)
                        .substringBefore('/')
                        .substringBefore('?')
                        .removePrefix("www.")
                }
                val icon = rememberSiteIcon(site, false)
                AnswerSource(site, icon, onClick = actions.onSource)
            }
        }
        is Shown.Waiting -> {
            AnswerBody(shown.line)
            // a waiting request shows its own line and button word, and the button confirms
            SheetButton(shown.button, true, actions.onConfirm)
        }
        is Shown.Failed -> {
            AnswerBody(shown.what)
            // the failure text comes from the request, but the retry word is fixed here
            SheetButton("Try again", false, actions.onRetry)
        }
    }
    // the draft survives recreation but goes back to empty when the sheet's question changes
    var ask by rememberSaveable(sheet.question) { mutableStateOf("") }
    // hands the current draft to the caller, then clears the draft. it sends whatever is typed,
    // with no check for empty text
    val send: () -> Unit = {
        actions.onFollowUp(ask)
        ask = ""
    }
    AskField(
        ask,
        { ask = it },
        placeholder = "Ask a follow-up",
        onSubmit = { send() },
        onSend = if (shown !is Shown.Working) { { send() } } else null,
    )
}

// the line beside an action, or why it is off, with the action's button
@Composable
fun ApplyLine(
    ui: ApplyUi,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // the reason only replaces the line when the action is off. if disabled with a null why,
        // the normal line shows
        val why = if (!ui.enabled) ui.why else null
        Text(
            why ?: ui.line,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = KitType.Second,
        )
        // the button uses the same enabled flag as the text choice, so a shown reason always sits
        // beside a disabled button
        ActButton(ui.label, onClick, glyph = ui.glyph, enabled = ui.enabled)
    }
}

// ------------------------------------------------------------------
/*
 * Compose pieces for an editor screen: a padded block of body text, a horizontally scrolling row
 * of round chips built from a Review, and an editor row for one custom field. None of them keeps
 * the data itself. Chip taps go out through onChip, and every field edit or hidden toggle goes out
 * through onChange as a copy of the row. The caller must store that copy and pass it back before
 * the change shows. The only local state is whether a hidden value is currently revealed.
 */

// A run of body text, full width with horizontal padding. [muted] uses the dimmer colour.
@Composable
fun BodyBlock(body: String, modifier: Modifier = Modifier, muted: Boolean = false) =
    Text(
        text = body,
        style = KitType.Body,
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    )

/**
 * One filter chip per round of [review], with the review's current round selected.
 * Chips that are not pending are disabled and get a leading marker.
 */
@Composable
fun Chips(review: Review, onChip: (RoundChip) -> Unit) {
    // The padding comes after horizontalScroll, so it belongs to the scrolled content. It scrolls
    // with the chips rather than staying as a fixed inset, and chips wider than the screen can
    // still be reached.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        for (chip in review.chips.filterIsInstance<RoundChip>()) {
            // A chip is selected only when its round equals review.round, and it is clickable only
            // while pending. For example, a non-pending chip for round 2 shows disabled as "↗
            // Saved". A pending chip for the current round is both selected and enabled.
            FilterChip(
                selected = chip.round == review.round,
                enabled = chip.pending,
                onClick = { onChip(chip) },
                label = { chipLabel(chip) },
                leadingIcon = chip.takeIf { !it.pending }?.let { chipLeaving },
            )
        }
    }
}

/**
 * A pending chip shows its round's title, e.g. "Duplicates". A non-pending chip always reads
 * "Saved", whatever its round.
 */
private val chipLabel: @Composable (RoundChip) -> Unit = {
    Text(if (it.pending) it.round.title else "Saved")
}

/**
 * Marker placed before the label of every non-pending chip.
 */
private val chipLeaving: @Composable () -> Unit = { Text("↗ ") }

/**
 * Editor row for one custom field: its name, its value, and a switch that marks the value
 * as hidden.
 */
@Composable
fun CustomRow(
    row: CustomFieldUi,
    onChange: (CustomFieldUi) -> Unit,
    onRemove: (CustomFieldUi) -> Unit,
) {
    val rowId = row.id
    // Turning hidden off and back on leaves show as it was, because show is keyed only on the row
    // id.
    val hidden = row.hidden
    // Whether a hidden value is shown; starts hidden again whenever the row's id changes.
    val show = remember(rowId) { mutableStateOf(false) }
    val dim = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            // The name field passes onRemove together with the current row to the trailing icon.
            // isError is fixed at false, so the name is never flagged.
            OutlinedTextField(
                value = row.name,
                label = { Text("Name") },
                leadingIcon = { workIcon(dim) },
                trailingIcon = { themeIcon(onRemove, row, dim) },
                singleLine = true,
                isError = false,
                onValueChange = { onChange(row.copy(name = it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )

            // Masking follows a single rule. A value that is not hidden is shown as typed. A
            // hidden value is masked unless show is true. The reveal icon and the password
            // keyboard appear only for hidden values. The start padding of 56dp lines this field
            // up under the name field's text, past its leading icon.
            OutlinedTextField(
                value = row.value,
                label = { Text("Value") },
                singleLine = true,
                onValueChange = { onChange(row.copy(value = it)) },
                textStyle = if (hidden) MaterialTheme.typography.secret
                    else MaterialTheme.typography.bodyLarge,
                visualTransformation = when {
                    !hidden -> VisualTransformation.None
                    show.value -> VisualTransformation.None
                    else -> PasswordVisualTransformation()
                },
                trailingIcon = if (!hidden) null else {
                    { passwordVisibilityIcon(show, dim) }
                },
                keyboardOptions = KeyboardOptions(
                    // Password keyboard for hidden values
                    keyboardType = if (hidden) KeyboardType.Password else KeyboardType.Text,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            )
             // The whole row is one toggleable element with the switch role. Tapping anywhere on
             // it reports a copy of the row with hidden flipped, and accessibility services read
             // it as a single switch.
             Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = hidden,
                        role = Role.Switch,
                        onValueChange = { onChange(row.copy(hidden = it)) },
                    )
                    .padding(start = 56.dp, end = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    // label for toggle button
                    text = "Hidden",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // With onCheckedChange null, the switch only displays the state. Clicks fall
                // through to the row's toggleable, so one tap cannot fire two changes.
                Switch(
                    checked = row.hidden,
                    onCheckedChange = null, // the row owns the toggle
                )
            }

    }
}

// The name field's lead: the notes symbol that custom fields carry elsewhere.
@Composable
private fun workIcon(tint: Color) = KitGlyph("notes", tint = tint)

// The name field's end: a close button that removes [row] through [onRemove].
@Composable
private fun themeIcon(onRemove: (CustomFieldUi) -> Unit, row: CustomFieldUi, tint: Color) =
    GlyphButton("close", "Remove field", { onRemove(row) }, tint = tint)

// Shows or hides a hidden value: the eye while masked, the crossed eye while shown.
@Composable
private fun passwordVisibilityIcon(show: MutableState<Boolean>, tint: Color) =
    GlyphButton(if (show.value) "visibility_off" else "visibility", if (show.value) "Hide" else "Show", { show.value = !show.value }, tint = tint)

// ------------------------------------------------------------------
/*
 * Composables for the password-organize review screen. MergeOpened shows the expanded details of
 * one merge row: the copies being merged, the password and 2-step code options to keep, the
 * resulting item, what else is kept, and the outcome afterwards. NoteLine draws an indented note
 * with an optional action word. OrganizeScreen hands its state and callbacks to ProcessScreen and
 * builds the list body through OrganizeScreensSyntheticLambda30, sharing a saved openRow value and a list state that
 * jumps back to the top whenever the review round changes.
 */

/**
 * Each pick callback receives the row together with the chosen option, so one handler can serve
 * every row.
 */
@Composable
fun MergeOpened(
    row: MergeRow,
    passwordHints: SnapshotStateMap<String, String>,
    onPickPassword: (MergeRow, Option) -> Unit,
    onPickCode: (MergeRow, Option) -> Unit,
    onShowPassword: (Option) -> Unit,
) {
    val opened = row.opened
    Column(Modifier.padding(bottom = 12.dp)) {
        opened.copies.forEachIndexed { index, copy ->
            val username = copy.item.username.ifEmpty { null }
            // Empty strings become null so listOfNotNull drops them; for example, username "ann",
            // no sites and date "d" give "ann · d" with no blank segments.
            val sites = copy.sites.joinToString(", ").ifEmpty { null }
            // Only the first copy carries the "Merges" label.
            ReviewFact(
                if (index == 0) "Merges" else "",
                listOf(copy.item.title, listOfNotNull(username, sites, copy.date).joinToString(" \u00b7 ")),
            )
        }
        // The password heading and choices appear only when options exist. Each hint is looked up
        // by item id and is null when the map has no entry.
        if (opened.passwords.isNotEmpty()) {
            ReviewLabel("Password that stays")
            for (option in opened.passwords) {
                PasswordChoice(
                    option,
                    passwordHints[option.item.id],
                    { onPickPassword(row, option) },
                    { onShowPassword(option) },
                )
            }
        }
        if (opened.codes.isNotEmpty()) {
            ReviewLabel("2-step code that stays")
            for (option in opened.codes) {
                ReviewChoice(
                    "From \u201c${option.item.title}\u201d",
                    listOfNotNull(option.item.site, option.date).joinToString(" \u00b7 "),
                    option.chosen,
                    { onPickCode(row, option) },
                )
            }
            // The codes note sits inside the codes block, so it never shows when there are no code
            // options.
            opened.codesNote?.let { ReviewNote(it) }
        }
        val becomes = opened.becomes
        // The label shows whether the row is switched on: "Becomes" when on, "If merged" when off.
        // The second line follows the same null-dropping join as the copies above.
        ReviewFact(
            if (row.on) "Becomes" else "If merged",
            listOf(
                becomes.title,
                listOfNotNull(
                    becomes.username.ifEmpty { null },
                    opened.becomesSites.joinToString(", ").ifEmpty { null },
                ).joinToString(" \u00b7 "),
            ),
        )
        ReviewFact("Also kept", opened.alsoKept)
        // Every part after the first starts with a capital letter.
        val after = opened.after.split(" \u00b7 ")
        ReviewFact(
            "After",
            listOf(after.first()) + after.drop(1).map { part -> part.replaceFirstChar { it.uppercase() } },
        )
    }
}

@Composable
fun NoteLine(
    text: String,
    actionLabel: String?,
    highlighted: Boolean,
    onAction: () -> Unit,
) {
    // The 56dp start padding indents the note. The 48dp minimum height keeps the row at least that
    // tall even when the text is a single line.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 56.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the remaining width, so the action word stays at the end
        // of the row. Text wraps to three lines, then ends with an ellipsis.
        Text(
            text,
            Modifier.weight(1f).padding(vertical = 6.dp),
            color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = KitType.Second,
        )
        if (actionLabel != null) {
            WordAction(actionLabel, onAction)
        }
    }
}

// ------------------------------------------------------------------
/*
 * Renders one page bar that writes its own root-relative bounds into the shared sheet from
 * LocalShellSheet whenever it is placed, and sends its touches to a remembered handler built from
 * the pictures, that sheet and a threshold in pixels.
 */

// Lays out one page row: tracks where the sheet sits, handles pointer input on the row
// and shows the page bar.
@Suppress("UNCHECKED_CAST")
@Composable
fun PageRow(ui: PageRowUi, pictures: PagePictures, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Converts 24 dp to pixels for the current screen, so at density 3 the handler gets 72 px.
    val touchSlop = with(density) { 24.dp.toPx() }
    val sheet = LocalShellSheet.current

    // The icon is looked up only when the row has a site; with no site, both it and the leading
    // slot stay null.
    val icon = ui.site?.let { rememberSiteIcon(it, false) }
    // Each placement of this row overwrites sheet.boundsInRoot.
    val onSheetPlaced = remember(sheet) {
        { coordinates: LayoutCoordinates -> sheet?.boundsInRoot = coordinates.boundsInRoot() }
    }
    // Remembered so that pointerInput keeps the same handler until the sheet, the threshold
    // or the pictures change.
    val rowInput = remember(sheet, touchSlop, pictures) { pageRowPointerHandler(pictures, sheet, touchSlop) }
    // The arguments are positional, so their order must match PageBar's parameters; the optional
    // word becomes a button that calls pictures.window.
    PageBar(
        ui.title,
        Modifier
            .onGloballyPositioned(onSheetPlaced)
            .pointerInput(sheet, rowInput),
        ui.site?.let { LineLead.Site(it, icon) },
        ui.second,
        ui.secondIcons.filterIsInstance<SmallIcon>(),
        ui.live,
        ui.word?.let { BarWord(label = it, onClick = pictures.window as () -> Unit) },
        ui.turning,
        ui.progress,
        ui.private_,
        pictures.scope as () -> Unit,
        pictures.covered as () -> Unit,
    )
}

// ------------------------------------------------------------------
/*
 * Holds screen-level composables that adapt state objects and callbacks into shared kit
 * components: a password review choice, the password edit frame, a full-size page with placed
 * marks and a menu opened at a press point. Each function only arranges layout, remembered values
 * and callback wiring, and passes the actual drawing on to the components it calls.
 */

/**
 * One password option in a review list. Without an explicit choice the
 * title names the item it comes from; with one, the choice is the title
 * and the origin moves into the subtitle.
 */
@Composable
internal fun PasswordChoice(
    option: Option,
    choice: String?,
    onFlip: () -> Unit,
    onPlace: () -> Unit,
) {
    val alternative = option.item
    // With no choice, the origin becomes the title; for an item titled Mail this gives "From
    // “Mail”".
    val name = choice ?: "From “${alternative.title}”"
    ReviewChoice(
        title = name,
        subtitle = listOfNotNull(choice?.let { "From “${alternative.title}”" }, alternative.site, option.date)
            .joinToString(" · "),
        selected = option.chosen,
        onClick = onFlip,
        // An explicit choice is shown in the secret text style.
        style = if (choice != null) MaterialTheme.typography.secret else null,
        // Until the password is shown, an eye at the end asks for it through onPlace.
        trailing = if (choice == null) { { GlyphButton("visibility", "Show the password", onPlace) } } else null,
    )
}

/**
 * The password edit form: a header with the item's title and Done over the fields, the custom
 * fields and the linked apps, built from the state.
 */
@Composable
fun PasswordEditScreen(
    state: PasswordEditState,
    onField: (String, String) -> Unit,
    onAction: (String) -> Unit,
    onDone: () -> Unit,
    onCustom: (CustomFieldUi) -> Unit,
    onRemoveCustom: (String) -> Unit,
    onAddCustom: () -> Unit,
    onRemoveApp: (String) -> Unit,
) {
    // The header is rebuilt from the same state the body gets.
    Column(Modifier.fillMaxSize()) {
        PasswordEditHeader(state, onDone)
        PasswordEditBody(state, onField, onAction, onCustom, onRemoveCustom, onAddCustom, onRemoveApp)
    }
}

/**
 * A full-size page with its placed marks, laid out within the
 * available constraints above the navigation bar.
 */
@Composable
fun PlacedMark(state: PageState, pictures: PagePictures) {
    val density = LocalDensity.current
    // Remembered so the animated value, starting at 0, survives recomposition instead of
    // resetting.
    val hint = remember { Animatable(0f) }
    // This scope is cancelled when the composable leaves the composition, so coroutines launched
    // on it stop with the screen.
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize().navigationBarsPadding()) {
        PlacedMarkContent(density, state, hint, scope, pictures)
    }
}

// Where the press landed, in the page's pixels, as the menu anchor's offset.
private fun pressOffset(ui: PressUi) = IntOffset(ui.x.roundToInt(), ui.y.roundToInt())

/**
 * Shows the press menu at the offset worked out from ui.
 */
@Composable
fun PressMenu(ui: PressUi, onLift: () -> Unit, onPress: (String) -> Unit) {
    // The menu anchors to a zero-sized box at the press offset.
    val anchor: Density.() -> IntOffset = remember(ui) { { pressOffset(ui) } }
    // Because the offset lambda runs at placement, a changed offset moves the box without
    // recomposing it.
    Box(Modifier.offset(anchor).size(0.dp)) {
        // The wrapper is remembered per onPress, so the menu gets the same lambda instance until
        // the callback changes.
        PrMenu(true, ui.items, onLift, ui.header, remember(onPress) { { id: String -> onPress(id) } })
    }
}

// ------------------------------------------------------------------
/*
 * Builds the screens for a running process. ProcessScreen stacks a title line, a list the caller
 * fills, and a bottom panel. The panel shows a status row chosen from a ProcessLine, then optional
 * apply actions, then a text field whose input goes out through onChange. SecurityWarning is a
 * dialog that shows one more button once its WarningState is expanded, and SheetButton is the
 * shared full-width button it uses. All state comes from the caller except the field's draft text,
 * which the screen keeps itself.
 */

// --- Ask screen -----------------------------------------------------------------------

/**
 * The process screen: a top line, the scrolling [content], and a bottom panel with the current
 * [line] of the process, the optional apply actions for [ui] and a field to ask for changes.
 */
@Composable
fun ProcessScreen(
    title: String,
    onBack: () -> Unit,
    onChange: (String) -> Unit,
    ui: ApplyUi?,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
    line: ProcessLine?,
    onStop: () -> Unit = {},
    onNoteAction: () -> Unit = {},
    actions: List<MenuWord?>,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    // The background is applied before the status-bar padding, so its colour also fills the area
    // behind the status bar while the content starts below it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerLow, RectangleShape)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        TopLine(title, onBack, actions.filterNotNull())

        // weight(1f) gives the list only the height left after the top line and bottom panel are
        // measured, so the panel stays at the bottom instead of being pushed off screen by a long
        // list.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState, content = content)

        val scheme = MaterialTheme.colorScheme
        // The colour is read here, outside drawBehind, because the draw lambda is not a composable
        // context and cannot read MaterialTheme.
        val lineColour = scheme.outlineVariant
        // Bottom panel, kept above the navigation bar and the keyboard, with a divider on its top edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(scheme.surfaceContainerLow, RectangleShape)
                .drawBehind { drawLine(lineColour, Offset(0f, 0f), Offset(size.width, 0f)) }
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                .padding(top = 4.dp, bottom = 12.dp),
        ) {
            // A Working line with stoppable true shows a work line whose stop control calls
            // onStop. With stoppable false, the same text falls back to NoteLine with an empty
            // handler. Note passes its own action and onNoteAction, and a null line leaves the row
            // out, so the panel shrinks to the apply line and field.
            when (line) {
                is ProcessLine.Working ->
                    if (line.stoppable) WorkLine(line.text, onStop = onStop)
                    else NoteLine(line.text, null, true) {}
                is ProcessLine.Note -> NoteLine(line.text, line.action, false, onNoteAction)
                null -> Unit
            }

            // The apply actions appear only when ui is non-null, and onApply is passed through
            // unchanged.
            ui?.let { ApplyLine(it, onApply) }

            // rememberSaveable keeps the draft across recomposition and configuration changes such
            // as rotation.
            var text by rememberSaveable { mutableStateOf("") }
            Spacer(Modifier.height(4.dp))
            // One lambda serves both the send button and the keyboard's done action. It reads text
            // when it is called, so it hands onChange whatever the field holds at that moment.
            val send = { onChange(text) }
            // The field always shows, whatever line is above it.
            AskField(
                value = text,
                onValueChange = { text = it },
                placeholder = "Say what to change",
                onSend = send,
                onSubmit = send,
            )
        }
    }
}

@Composable
internal fun SecurityWarning(
    state: WarningState,
    onDismiss: () -> Unit,
    onBypass: () -> Unit,
    onEnableJava: () -> Unit,
) {
    // The dialog's own onDismiss gets an empty lambda, so only the Close action calls the caller's
    // onDismiss, and More information calls onBypass.
    PrDialog(
        title = "Dangerous page",
        onDismiss = {},
        confirm = "Close",
        onConfirm = onDismiss,
        // The second action is offered only while the details are collapsed.
        dismiss = if (state.expanded) null else "More information",
        onDismissAction = onBypass,
        icon = "gpp_bad",
        danger = true,
    ) {
        if (state.expanded) {
            // Enabling JavaScript is reachable only after expansion, drawn as an inverted button.
            SheetButton("Enable JavaScript", true, onEnableJava)
        }
    }
}

// --- Sheet button ---------------------------------------------------------------------

/**
 * A full-width rounded button for the panels, inset by its horizontal padding.
 *
 * With [inverted] it uses `inverseSurface` and `inverseOnSurface`; otherwise it uses
 * `surfaceContainerHighest` and `onSurface`.
 */
@Composable
internal fun SheetButton(text: String, inverted: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val processBackground = if (inverted) scheme.inverseSurface else scheme.surfaceContainerHighest
    val processForeground = if (inverted) scheme.inverseOnSurface else scheme.onSurface
    // Padding comes before height and clip, so the 16 dp inset lies outside the rounded shape.
    // Clip comes before background and clickable, so both the fill and the press feedback keep the
    // 14 dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(processBackground, RectangleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the label on a single line within the fixed 48 dp height.
        Text(text, color = processForeground, maxLines = 1, style = KitType.Word)
    }
}

// ------------------------------------------------------------------
/*
 * Builds two sheet screens from caller-supplied data and callbacks, plus row helpers in the same
 * style. The first-run screen shows a heading, a row for each example phrase, a rounded import
 * button and a picture grid. The history screen has a back header, an optional notice and lines
 * that are deleted by swiping. Taps and deletions go straight to the lambdas carried by each item,
 * so this code holds no state except each history line's swipe state.
 */

/**
 * Emits its heading, list, button and grid as sibling children with no wrapping container, so the
 * caller's parent layout decides how they are arranged.
 */
@Composable
fun SheetFirstRun(
    examples: List<ExampleUi>,
    onImport: () -> Unit,
    pictures: List<PagePictureUi>,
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
                tint = MaterialTheme.colorScheme.onSurface,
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
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The grid comes last, after the import button, and gets the same list instance the caller
    // passed in.
    PictureGrid(pictures)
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
            // A swipe in either direction counts as dismissal and calls onForget. Returning true
            // always accepts the new value, so the row stays swiped away until the caller drops it
            // from lines.
            val dismiss = rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    if (value != SwipeToDismissBoxValue.Settled) l.onForget()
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

/**
 * One history line: its lead and title over the address and age, e.g. "example.com · 2 h", opening
 * the page when tapped.
 */
@Composable
private fun HistoryLine(l: HistoryLineUi) =
    ListLine(l.title, l.lead, secondary = listOf(l.second, l.age).filter { it.isNotEmpty() }.joinToString(" \u00b7 "), onClick = l.onClick)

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

// ------------------------------------------------------------------
/*
 * Builds composable rows for a picker sheet from UI models. SheetLine turns a SheetLineUi into a
 * ListLine and picks its trailing end. SheetLines stacks such lines, and SheetStart lays out the
 * matter above them. ShotLine is a row that toggles whether a screenshot is attached, and
 * SiteOrKey chooses a leading icon for an ItemRef.
 */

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
        secondary = ui.second,
        title = ui.title,
        lead = ui.lead,
        end = end,
        disabled = ui.dimmed,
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
internal fun SheetStart(
    parts: List<LineGlyph>?,
    unfiled: SheetLineUi?,
    shots: List<PagePictureUi>,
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
            glyph = if (ui.attached) "check_box" else "check_box_outline_blank",
            description = if (ui.attached) "Detach the screenshot" else "Attach the screenshot",
            state = if (ui.attached) GlyphState.Live else GlyphState.Normal,
            onClick = onToggle,
        )
    }
}

@Composable
fun SiteOrKey(ref: ItemRef) {
    val site = ref.site
    // When the ref has no site, a generic key icon is shown instead.
    if (site != null) SiteIcon(site, 24.dp) else LeadIcon("key")
}

// ------------------------------------------------------------------
/*
 * Renders the body of a task sheet from a TaskView, picking one layout per view subtype and
 * routing taps to the callbacks in AnswerActions. TaskSheetContent always draws TitleLine first,
 * then the branch for the current state: recent steps while working, a question with reply
 * controls when input is needed, and a result row with an optional retry once ended. It extends
 * ColumnScope, so the caller's Column stacks these rows. Thumbnail is a separate preview chip.
 */

@Composable
fun ColumnScope.TaskSheetContent(view: TaskView, actions: AnswerActions) {
    val onFollowUp = actions.onFollowUp
    // The title row's close button is wired to actions.onClose.
    TitleLine(view.title, actions.onClose)
    when (view) {
        is TaskView.Working -> {
            WorkLine(view.doing, onStop = actions.onStop)
            val steps = view.steps.filterIsInstance<Step>()
            if (steps.isNotEmpty()) {
                Column {
                    // Only the five most recent steps are listed; with eight steps, steps four to
                    // eight show, oldest first.
                    steps.takeLast(5).forEach { step ->
                        ListLine(step.title, LineLead.Glyph("check"), secondary = step.detail)
                    }
                }
            }
        }

        is TaskView.Waiting -> BodyBlock(view.line, Modifier, true)

        is TaskView.Approve -> {
            BodyBlock(view.approval.text)
            // When onStop is null the button still shows, but tapping it does nothing.
            ActRow { ActButton("Stop", { actions.onStop?.invoke() }, glyph = "block") }
        }

        is TaskView.Needs -> {
            val need = view.need
            // The reply kind is matched by ordinal, so reordering its constants changes which
            // controls appear, and a fourth kind reaches the throwing else branch.
            BodyBlock(need.question)
            // Reply kinds in declaration order: typed code, pick an option, done on the page.
            when (need.reply.ordinal) {
                // The typed code goes back through onFollowUp, the same callback the free-text
                // field in the option branch uses.
                0 -> Field("Type the code", onFollowUp)
                1 -> {
                    // Each option is a tappable line that sends its own text to onAnswer; the
                    // field below lets the user reply outside the listed options.
                    Column {
                        need.options.forEach { choice ->
                            // A picked option is answered like typed text, through onFollowUp.
                            ListLine(choice, LineLead.Glyph("radio_button_unchecked"), onClick = {
                                actions.onFollowUp(choice)
                            })
                        }
                    }
                    Field("Or answer in your own words", onFollowUp)
                }
                2 -> {
                    // The "Do it on the page" line appears only when onStop is set, and tapping it
                    // invokes onStop; the Done button below is always shown.
                    actions.onStop?.let { go ->
                        ListLine("Do it on the page", LineLead.Glyph("open_in_new"), secondary = "Then come back and tap Done", onClick = go)
                    }
                    // Done confirms the need, through onConfirm.
                    ActRow { ActButton("Done", actions.onConfirm, glyph = "check") }
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        is TaskView.Ended -> {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.padding(start = 16.dp).width(28.dp), contentAlignment = Alignment.Center) {
                    // Only TaskState.Done gets a filled check in the primary color; every other
                    // ended state gets an outlined error glyph in onSurfaceVariant.
                    KitGlyph(
                        if (view.state == TaskState.Done) "check_circle" else "error",
                        tint = if (view.state == TaskState.Done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        filled = view.state == TaskState.Done,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the summary all width left after the 16 dp padding, 28 dp glyph
                // box and 12 dp spacer; longer text is cut with an ellipsis after four lines.
                Text(
                    view.summary,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = KitType.Body,
                )
            }
            // The retry button appears only when the ended view allows it.
            if (view.retry) {
                ActRow { ActButton("Try again", actions.onRetry, glyph = "refresh") }
            }
        }
    }
}

/**
 * A one-line reply field, e.g. the task sheet's: [onSend] gets the typed text when the keyboard's
 * action is pressed, and the field empties for the next reply.
 */
@Composable
fun Field(placeholder: String, onSend: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    AskField(text, { text = it }, placeholder = placeholder, onSubmit = { onSend(text); text = "" })
}

/** The shell's ground while no screen is open: the plain surface colour, full size. */
@Composable
fun Ground() = Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface))

/** Small rounded preview of a bitmap; a blank chip when there is none. */
@Composable
fun Thumbnail(bitmap: ImageBitmap?) {
    // Both branches share this 28 by 60 dp clipped, bordered modifier, so the placeholder and the
    // image take the same space.
    val modifier = Modifier.size(28.dp, 60.dp).clip(RoundedCornerShape(4.dp))
        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
    if (bitmap == null) {
        Box(
            modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest),
        )
    } else {
        // Crop fills the chip without distortion by trimming whatever overflows.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/** Title row of a sheet with a close button at its end. */
@Composable
fun TitleLine(label: String, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width and keeps the close button at the row's
        // end; long titles end in an ellipsis on one line.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = KitType.Question,
        )
        GlyphButton("close", "Close", onClick = onClose)
    }
}

// ------------------------------------------------------------------
/*
 * Draws two composables: a 56dp top bar and a single tappable word. In the top bar, the title
 * takes the space between a back button and an optional overflow button. The overflow menu's open
 * state lives only in this bar: the overflow button sets it, and both dismissing the menu and
 * choosing a word clear it. Each menu word is copied with a wrapped action, so callers pass plain
 * MenuWord values.
 */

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
                                item.onClick()
                            }
                        }
                        item.copy(onClick = onSelect)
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

