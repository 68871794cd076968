/*
 * building blocks for an answer sheet and its action rows: AnswerSheetContent stacks the question
 * line, a body picked by the request's current Shown state, and a follow-up field, and sends every
 * tap through the AnswerActions callbacks. the follow-up draft lives in saveable state keyed on
 * the question. ActButton draws the pill used by ActRow and ApplyLine, where ApplyLine puts
 * explanatory text beside one action.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.AskField
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.core.request.AnswerSheet
import com.alvitec.core.request.Shown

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
    Kit.QuestionLine(sheet.question, onSearch = actions.onSearch, onClose = actions.onClose)
    // one branch per state; the question line above and the ask field below show in every state
    when (shown) {
        is Shown.Working -> {
            Kit.WorkLine(shown.doing, onStop = actions.onStop)
        }
        is Shown.Answer -> {
            // the value block only appears when the answer has a value, and copy gets that same
            // value
            shown.value?.let { value ->
                Kit.AnswerValue(value, onCopy = { actions.onCopy(value) })
            }
            // only the body text is selectable, not the value or the source row
            SelectionContainer {
                Kit.AnswerBody(shown.text)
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
                Kit.AnswerSource(site, icon, onClick = actions.onSource)
            }
        }
        is Shown.Waiting -> {
            Kit.AnswerBody(shown.line)
            // a waiting request shows its own line and button word, and the button confirms
            SheetButton(shown.button, true, actions.onConfirm)
        }
        is Shown.Failed -> {
            Kit.AnswerBody(shown.what)
            // the failure text comes from the request, but the retry word is fixed here
            SheetButton("Try again", false, actions.onRetry)
        }
    }
    // the draft survives recreation but goes back to empty when the sheet's question changes
    var ask by rememberSaveable(sheet.question) { mutableStateOf("") }
    // hands the sheet and the current draft to the caller, then clears the draft. it sends
    // whatever is typed, with no check for empty text
    val send: () -> Unit = {
        actions.onFollowUp(sheet, ask)
        ask = ""
    }
    AskField(
        ask,
        { ask = it },
        placeholder = "Ask a follow-up",
        onDone = { send() },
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
