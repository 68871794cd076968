/*
 * Renders the body of a task sheet from a TaskView, picking one layout per view subtype and
 * routing taps to the callbacks in AnswerActions. TaskSheetContent always draws TitleLine first,
 * then the branch for the current state: recent steps while working, a question with reply
 * controls when input is needed, and a result row with an optional retry once ended. It extends
 * ColumnScope, so the caller's Column stacks these rows. Thumbnail is a separate preview chip.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitGlyph
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LineLead
import com.alvitec.app.ui.kit.ListLine
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskView

@Composable
fun ColumnScope.TaskSheetContent(view: TaskView, actions: AnswerActions) {
    val onFollowUp = actions.onFollowUp
    // The title row's close button is wired to actions.onSearch.
    TitleLine(view.title, actions.onSearch)
    when (view) {
        is TaskView.Working -> {
            Kit.WorkLine(label = view.doing, onStop = actions.onClose)
            if (view.steps.isNotEmpty()) {
                Column {
                    // Only the five most recent steps are listed; with eight steps, steps four to
                    // eight show, oldest first.
                    view.steps.takeLast(5).forEach { step ->
                        ListLine(step.title, LineLead.Glyph("check"), detail = step.detail)
                    }
                }
            }
        }

        is TaskView.Waiting -> BodyBlock(view.line, Modifier, true)

        is TaskView.Approve -> {
            BodyBlock(view.approval.text)
            // When onStop is null the button still shows, but tapping it does nothing.
            ActRow { GlyphActButton("block", "Stop") { actions.onStop?.invoke() } }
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
                            ListLine(choice, LineLead.Glyph("radio_button_unchecked"), onClick = {
                                actions.onAnswer(choice)
                            })
                        }
                    }
                    Field("Or answer in your own words", onFollowUp)
                }
                2 -> {
                    // The "Do it on the page" line appears only when onStop is set, and tapping it
                    // invokes onStop; the Done button below is always shown.
                    actions.onStop?.let { go ->
                        ListLine("Do it on the page", LineLead.Glyph("open_in_new"), detail = "Then come back and tap Done", onClick = go)
                    }
                    ActRow { GlyphActButton("done", "Done") { actions.onDone() } }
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
                ActRow { GlyphActButton("refresh", "Try again") { actions.onRetry() } }
            }
        }
    }
}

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
        GlyphButton("close", label = "Close", onClick = onClose)
    }
}
