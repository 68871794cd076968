/*
 * Builds the screens for a running process. ProcessScreen stacks a title line, a list the caller
 * fills, and a bottom panel. The panel shows a status row chosen from a ProcessLine, then optional
 * apply actions, then a text field whose input goes out through onChange. SecurityWarning is a
 * dialog that shows one more button once its WarningState is expanded, and SheetButton is the
 * shared full-width button it uses. All state comes from the caller except the field's draft text,
 * which the screen keeps itself.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.AskField
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.PrDialog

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
    actions: List<TopAction?>,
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
        TopLine(title, onBack, actions)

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
                    if (line.stoppable) Kit.WorkLine(text = line.text, onStop = onStop)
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
                onDone = send,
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
        true,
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
