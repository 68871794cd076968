/*
 * Shared Compose pieces for the app's bottom bars, answer cards, status rows, page cards and
 * review lists, all colored from the current MaterialTheme. The bar colors come from rowInk, which
 * picks the normal or the inverse palette, and PageBar hands that one KitInk to its handle, title
 * line, SecondLine and MarkButton so every part follows the same switch. Text styles come from
 * KitType, and most tap areas are built by passing the caller's lambda to line. Apart from the
 * clock reading StatusLine remembers, these functions hold no state: new content arrives as
 * parameters and every action leaves through a callback. The review pieces stack: ReviewCheck maps
 * a nullable Boolean to a tri-state box, and ChangeLine, ReviewHeader and ReviewRow build on it.
 */
package com.alvitec.app.ui.kit

import android.os.SystemClock
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Symbol
import com.alvitec.app.ui.theme.row
import com.alvitec.core.sections.Inline

/** The kit's shared pieces, called as `Kit.PageBar(...)`, `Kit.rowInk()` and so on. */
object Kit {

/** Theme-resolved ink for a bar or row; `live` switches to the inverse palette. */
@Composable
fun rowInk(live: Boolean = false): KitInk {
    // The color scheme is read once here. Both branches build KitInk positionally, so what each
    // color means comes from KitInk's parameter order.
    val c = MaterialTheme.colorScheme
    return if (live) {
        // In the live branch the second and last slots are both the inverse on-surface color, at
        // 72% and at 16% alpha, rather than separate theme roles.
        KitInk(
            c.inverseSurface, c.inverseOnSurface,
            c.inverseOnSurface.copy(alpha = 0.72f),
            c.inversePrimary, c.inverseOnSurface.copy(alpha = 0.16f),
        )
    } else {
        // In the normal branch the five slots take the container-low surface, then onSurface,
        // onSurfaceVariant, primary and outlineVariant, in that order.
        KitInk(c.surfaceContainerLow, c.onSurface, c.onSurfaceVariant, c.primary, c.outlineVariant)
    }
}

/** The plain text color of the current theme. */
val text: Color
    /**
     * This is a getter rather than a stored value, so each read during composition picks up the
     * theme in force at that point.
     */
    @Composable get() = MaterialTheme.colorScheme.onSurface

/** Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour on. */
fun elapsed(ms: Long): String {
    // Integer division drops the sub-second remainder, and negative input is clamped to zero. So
    // -1500 ms formats as "0:00" and 59999 ms as "0:59".
    val seconds = (ms / 1000L).coerceAtLeast(0L)
    // From 3600 seconds on, hours lead and minutes wrap at 60. For example, 3725000 ms is 3725 s,
    // which gives "1:02:05".
    if (seconds >= 3600L) {
        return String.format("%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
    }
    // Below an hour the minutes are not padded: 65000 ms gives "1:05" and 3599999 ms gives
    // "59:59". String.format without a locale uses the device's default locale.
    return String.format("%d:%02d", seconds / 60L, seconds % 60L)
}

// ── Marks ─────────────────────────────────────────────────────────────────

/** The bar's rune mark in a 48dp box; the tap target is the inner 40dp circle. */
@Composable
fun MarkButton(ink: KitInk, live: Boolean, onClick: () -> Unit) {
    // The outer 48dp box sets the slot size in the bar. Only the inner circle gets the click
    // handler and the button role.
    Box(
        Modifier.size(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This circle comes before RuneMark in the same Box, so the mark is drawn over it. clip
        // comes before line, so anything line draws stays inside the 40dp circle.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .line(onClick)
                .semantics { role = Role.Button },
        )
        // The mark takes the ink's text and live colors, so it follows whichever palette rowInk
        // chose; the live flag passes through unchanged.
        RuneMark(size = 24.dp, color = ink.text.color, liveColor = ink.live.color, live = live)
    }
}

/** A small round rune mark on a translucent surface. */
@Composable
fun HiddenMark(modifier: Modifier, live: Boolean, onClick: () -> Unit) {
    // The caller's modifier comes first, so its placement wraps the 36dp circle. The surface at
    // 92% alpha lets whatever lies behind show faintly through the mark's disc.
    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f))
            .line(onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        RuneMark(size = 22.dp, live = live)
    }
}

/**
 * A pill-shaped text button. heightIn keeps at least 48dp of touch height, while the width follows
 * the one-line label plus 12dp on each side. clip comes before line, so line's drawing stays
 * inside the pill.
 */
@Composable
fun WordButton(label: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .line(onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, maxLines = 1, style = KitType.Word)
    }
}

/** Disclosure glyph for a row, by the [Opens] entry's position. */
@Composable
fun Chevron(opens: Opens) {
    // The glyph is picked by the entry's ordinal, not its name: ordinal 0 gives expand_more, 1
    // gives expand_less and 2 gives chevron_right. Reordering the Opens entries therefore changes
    // which glyph each one gets, and any entry past the third throws during composition.
    val name = when (opens.ordinal) {
        0 -> "expand_more"
        1 -> "expand_less"
        2 -> "chevron_right"
        else -> throw NoWhenBranchMatchedException()
    }
    Symbol(name, Modifier.padding(start = 4.dp), MaterialTheme.colorScheme.onSurfaceVariant)
}

// ── Card regions ──────────────────────────────────────────────────────────

/** The answer body, with the spans' bold and italic runs styled. */
@Composable
fun AnswerBody(text: String, modifier: Modifier = Modifier) {
    val linkStyle = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
    // Each span from Inline.spans becomes its own run, in order. A span that is neither bold nor
    // italic gets a SpanStyle with both fields null, which leaves the Text's base style as it is.
    val built = buildAnnotatedString {
        for (sp in Inline.spans(text, null, false, false)) {
            val s = SpanStyle(
                fontWeight = if (sp.bold) FontWeight.SemiBold else null,
                fontStyle = if (sp.italic) FontStyle.Italic else null,
            )
            // withStyle pushes the style, appends the span's text and pops the style again, so
            // bold or italic never carries over into the next span.
            withStyle(s) { append(sp.text) }
        }
    }
    // The caller's modifier is extended, not replaced, so the body always fills the width with a
    // 16dp inset on each side.
    Text(
        built,
        modifier.fillMaxWidth().padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = KitType.Body,
    )
}

/** The question as asked, with web-search and close buttons. */
@Composable
fun QuestionLine(
    text: String,
    modifier: Modifier = Modifier,
    onReAsk: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The end padding is only 4dp, so the two glyph buttons sit near the edge while the question
    // keeps the 16dp start inset.
    Row(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the question all the space the buttons leave. A long question is cut to
        // one line with an ellipsis instead of pushing the buttons out of the row.
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = KitType.Question,
        )
        // The search glyph calls onReAsk and the close glyph calls onDismiss; each string pair is
        // the glyph name and the label passed to GlyphButton.
        GlyphButton("search", "Search the web", onReAsk)
        GlyphButton("close", "Close", onDismiss)
    }
}

/** "From" line naming the answer's site, with its icon. */
@Composable
fun AnswerSource(
    site: String,
    icon: ImageBitmap?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole row, with the label, the icon and the site name, is one tap area through line.
    // heightIn keeps it at least 40dp tall.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .line(onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("From", color = MaterialTheme.colorScheme.onSurfaceVariant, style = KitType.Question)
        Spacer(Modifier.width(8.dp))
        // SitePicture receives the icon bitmap as is, null included, drawn at 16dp.
        SitePicture(site, icon, 16.dp)
        Spacer(Modifier.width(6.dp))
        // weight(1f) lets the site name take the rest of the row and ellipsize, while "From" and
        // the icon keep their natural width.
        Text(
            site,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = KitType.Word,
        )
    }
}

/** An extracted value with a copy button. */
@Composable
fun AnswerValue(text: String, modifier: Modifier = Modifier, onCopy: () -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This text has no maxLines, so a long value wraps onto more lines. The copy button stays
        // vertically centered beside it.
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = KitType.Value,
        )
        GlyphButton("content_copy", "Copy", onCopy)
    }
}

// ── Work ──────────────────────────────────────────────────────────────────

/** A running task's title with a Stop button. */
@Composable
fun WorkLine(title: String, modifier: Modifier = Modifier, onStop: () -> Unit) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28dp slot after the 16dp inset centers the 24dp mark, so the title always starts
        // at the same x.
        Box(Modifier.padding(start = 16.dp).width(28.dp), contentAlignment = Alignment.Center) {
            // Here the mark is always live and drawn in primary, the same color as the title.
            RuneMark(size = 24.dp, color = MaterialTheme.colorScheme.primary, live = true)
        }
        Spacer(Modifier.width(12.dp))
        // The title may use two lines before the ellipsis, unlike the one-line titles in the bars.
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = KitType.ListTitle,
        )
        // Stop reuses WordButton, so it gets the 48dp minimum height and the pill-shaped clip.
        WordButton("Stop", MaterialTheme.colorScheme.onSurface, onStop)
    }
}

/** Status row while work is running: the working text, cut at 120 chars, over its detail line. */
@Composable
fun StatusLine(
    working: StatusUi.Working,
    onStop: () -> Unit = {},
    onReply: (String) -> Unit = {},
    onOpen: () -> Unit = {},
    clock: () -> Long = SystemClock::elapsedRealtime,
) {
    val colors = MaterialTheme.colorScheme
    var now by remember { mutableLongStateOf(clock()) }
    LaunchedEffect(null) { now = clock() }
    // The row merges its children's semantics into one node and marks it as a polite live region,
    // so accessibility services can announce changed text without moving focus.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator has no progress value, so it spins indefinitely while the status is shown.
        LeadSlot { CircularProgressIndicator(color = colors.primary) }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            val text = working.text
            // Text over 120 chars is cut to its first 119, trailing whitespace is trimmed and an
            // ellipsis is appended, so a 130-char text becomes at most 120 chars. listOfNotNull
            // drops the null entry, so the join returns that single string unchanged.
            val line = listOfNotNull(
                if (text.length > 120) text.take(119).trimEnd() + "\u2026" else text,
                null,
            ).joinToString(" \u00b7 ")
            Text(line, color = colors.primary, style = MaterialTheme.typography.row)
            // The detail line is capped at two lines with an ellipsis, while the working line
            // above has no cap.
            Text(
                working.detail,
                color = colors.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Toast shown after a direct voice command, with two actions and a close button. */
@Composable
fun CommandToast(
    command: String,
    modifier: Modifier,
    onUndo: () -> Unit,
    onSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The outer padding comes before clip and background, so the 8dp margin lies outside the
    // rounded inverse surface. The padding after them sits inside it.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(colors.inverseSurface)
            .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The command goes inside curly quotes in a fixed sentence. weight(1f) lets the
            // sentence wrap while the close button keeps its 40dp size.
            Text(
                "You did \u201c$command\u201d with a direct voice command",
                Modifier.weight(1f),
                color = colors.inverseOnSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(40.dp).semantics { role = Role.Button },
            ) {
                KitGlyph("close", tint = colors.inverseOnSurface)
            }
        }
        // Undo and Settings are right-aligned under the message and drawn in inversePrimary to
        // match the inverse surface.
        Row(
            Modifier.fillMaxWidth().padding(end = 4.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onUndo) { Text("Undo", color = colors.inversePrimary) }
            TextButton(onClick = onSettings) { Text("Settings", color = colors.inversePrimary) }
        }
    }
}

// ── Page bar ──────────────────────────────────────────────────────────────

/** Bottom page bar: drag handle, title with optional second line, an optional word button and the mark. */
@Composable
fun PageBar(
    title: String,
    modifier: Modifier,
    site: LineLead.Site?,
    subtitle: String?,
    icons: List<SmallIcon>,
    subtitleLive: Boolean,
    word: BarWord?,
    live: Boolean,
    progress: Float?,
    inverse: Boolean,
    onClick: () -> Unit,
    onMark: () -> Unit,
) {
    // The palette follows inverse, not live; live only reaches the mark through MarkButton.
    val ink = rowInk(inverse)
    val second = ink.second.color
    // clip comes before background, so the ground color takes SheetShape's outline. drawBehind
    // comes after background, so the progress line is drawn over the ground color but still inside
    // the clip.
    Column(
        modifier
            .fillMaxWidth()
            .clip(SheetShape)
            .background(ink.ground.color)
            .drawBehind {
                // With a null progress nothing is drawn. For example, at 400px wide and a progress
                // of 0.25, the line runs along the top edge from 0 to 100px in the live color.
                if (progress != null) {
                    drawLine(ink.live.color, Offset.Zero, Offset(size.width * progress, 0f))
                }
            },
    ) {
        // The handle is a drawn 32 by 4dp pill in the second color at 40% alpha; no gesture is
        // attached to it here.
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(32.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(second.copy(alpha = 0.4f)),
            )
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the lead and the title column form the click area. The word button and the mark
            // outside it handle their own taps.
            Row(
                Modifier.weight(1f).heightIn(min = 52.dp).line(onClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a site, a 16dp spacer takes the lead's place so the title keeps a start
                // inset.
                if (site != null) {
                    LeadSlot(site)
                } else {
                    Spacer(Modifier.width(16.dp))
                }
                Column(Modifier.weight(1f).padding(vertical = 6.dp).padding(end = 4.dp)) {
                    // The title style depends on whether there is a site: KitType.Written without
                    // one, KitType.RowTitle with one.
                    Text(
                        title,
                        color = ink.text.color,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = if (site == null) KitType.Written else KitType.RowTitle,
                    )
                    if (subtitle != null) {
                        // When subtitleLive is set, the second line and its glyph icons switch to
                        // the live color; site icons keep their own look.
                        SecondLine(subtitle, icons, if (subtitleLive) ink.live.color else second)
                    }
                }
            }
            if (word != null) {
                WordButton(word.label, ink.text.color, word.onClick)
            }
            MarkButton(ink, live, onMark)
        }
        // This spacer is as tall as the navigation bar inset, so the bar's ground color reaches
        // under the system navigation while its content stays above it.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

/** The bar's second line: small icons, then the text. */
@Composable
fun SecondLine(text: String, icons: List<SmallIcon>, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Icons are drawn in list order, each followed by 4dp. A Glyph entry always draws the same
        // glyph, tinted with the text color.
        for (icon in icons) {
            when (icon) {
                is SmallIcon.Site -> {
                    SitePicture(icon.site, icon.icon, 14.dp)
                    Spacer(Modifier.width(4.dp))
                }
                is SmallIcon.Glyph -> {
                    KitGlyph("domino_mask", tint = color, size = 14.dp)
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
        // With any icons present, 2dp more is added, so the text starts 6dp after the last icon.
        // With no icons there is no gap at all.
        if (icons.isNotEmpty()) {
            Spacer(Modifier.width(2.dp))
        }
        Text(text, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KitType.Second)
    }
}

/** The page bar in find mode: query and match count, previous/next and close. */
@Composable
fun PageBarFind(
    query: String,
    count: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    // The find bar always uses the normal palette, whatever the page bar used.
    val ink = rowInk()
    Column(
        modifier
            .fillMaxWidth()
            .background(ink.ground.color)
            .drawBehind { drawLine(ink.second.color, Offset.Zero, Offset(size.width, 0f)) },
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the query and the count are in the click area. The three arrow and close
            // buttons each draw a 22dp glyph inside a 40dp hit box.
            Row(
                Modifier.weight(1f).heightIn(min = 56.dp).line(onClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LeadSlot(LineLead.Glyph("search"))
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(query, color = ink.text.color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KitType.Word)
                    // The count is shown exactly as given; this function does no formatting of it.
                    Text(count, color = ink.second.color, maxLines = 1, style = KitType.Second)
                }
            }
            GlyphButton("keyboard_arrow_up", "Previous", onPrevious, size = 22.dp, buttonSize = 40.dp)
            GlyphButton("keyboard_arrow_down", "Next", onNext, size = 22.dp, buttonSize = 40.dp)
            GlyphButton("close", "Close find", onClose, size = 22.dp, buttonSize = 40.dp)
        }
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

/** Sign-in prompt bar on the inverse surface. */
@Composable
fun SignInBar(
    message: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(colors.inverseSurface)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key glyph and the message form the click area. The close button outside it calls
        // onDismiss, and its label is "Not now".
        Row(
            Modifier.weight(1f).heightIn(min = 48.dp).line(onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LeadSlot(LineLead.Glyph("key"), tint = colors.inverseOnSurface)
            Text(
                message,
                Modifier.weight(1f),
                color = colors.inverseOnSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = KitType.Word,
            )
        }
        GlyphButton("close", "Not now", onDismiss, tint = colors.inverseOnSurface)
    }
}

// ── Pictures ──────────────────────────────────────────────────────────────

/** A page card: its picture (or logo / site icon), an optional close button, and the title line. */
@Composable
fun PagePicture(ui: PagePictureUi, modifier: Modifier) {
    // The properties are copied into locals so the null checks below can smart-cast them.
    val icon = ui.icon
    val site = ui.site
    val picture = ui.picture
    val written = ui.written
    val shape = RoundedCornerShape(12.dp)
    Column(modifier) {
        Box(Modifier.fillMaxWidth().height(124.dp)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                    .line(ui.onClick)
                    .semantics { contentDescription = ui.title },
                contentAlignment = Alignment.Center,
            ) {
                // A picture takes priority. Without one, a written card shows the 32dp logo and
                // any other card shows the 32dp site icon.
                if (picture != null) {
                    Image(
                        picture,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.High,
                    )
                } else if (written) {
                    LogoTile(32.dp)
                } else {
                    SitePicture(site, icon, 32.dp)
                }
            }
            // With a picture, the site badge moves to the top-start corner.
            if (picture != null) {
                // This badge is drawn after the picture box, so it sits on top of the image at
                // 22dp.
                Box(Modifier.align(Alignment.TopStart).padding(6.dp)) {
                    if (written) {
                        LogoTile(22.dp)
                    } else {
                        SitePicture(site, icon, 22.dp)
                    }
                }
            }
            // onClose is copied into a local for the smart cast. With no onClose, no close button
            // is drawn.
            val onClose = ui.onClose
            if (onClose != null) {
                // The 40dp hit box is offset 3dp right and 3dp up from the top-end corner, so it
                // reaches slightly past the card. Only the 22dp disc inside it is visible, and it
                // uses clickable directly rather than line.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(3.dp, (-3).dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = onClose)
                        .semantics { contentDescription = "Close ${ui.title}" },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        KitGlyph("close", tint = text, size = 14.dp)
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A written card keeps the Written style but takes Second's size and line height, so
            // both kinds of title fit the fixed 28dp row.
            val style = if (written) {
                KitType.Written.copy(
                    fontSize = KitType.Second.fontSize,
                    lineHeight = KitType.Second.lineHeight,
                )
            } else {
                KitType.Second
            }
            Text(
                ui.title,
                Modifier.weight(1f).padding(horizontal = 2.dp),
                color = text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = style,
            )
            // While playing, a 16dp volume glyph in primary follows the title.
            if (ui.playing) {
                KitGlyph(
                    "volume_up",
                    Modifier.padding(start = 4.dp),
                    MaterialTheme.colorScheme.primary,
                    16.dp,
                    true,
                )
            }
        }
    }
}

/** Page cards in rows of three. */
@Composable
fun PictureGrid(pictures: List<PagePictureUi>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cards are split into rows of three, 12dp apart. Seven cards give rows of 3, 3 and 1.
        for (row in pictures.chunked(3)) {
            PictureRow(row)
        }
    }
}

/** One row of up to three page cards; empty slots keep their width. */
@Composable
fun PictureRow(pictures: List<PagePictureUi>, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every row has exactly three equal-weight slots, and a missing card becomes a Spacer of
        // the same weight. So a lone card is one third wide, and entries past the third are
        // ignored.
        for (i in 0 until 3) {
            val picture = pictures.getOrNull(i)
            if (picture != null) {
                PagePicture(picture, Modifier.weight(1f))
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * A 48dp rounded tile with the 36dp site icon centered inside. The tile announces the site string
 * as its content description.
 */
@Composable
fun SiteTile(
    site: String,
    icon: ImageBitmap?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .line(onClick)
            .semantics { contentDescription = site },
        contentAlignment = Alignment.Center,
    ) {
        SitePicture(site, icon, 36.dp)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SiteTiles(sites: List<SiteTileUi>, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // FlowRow places the tiles in list order and moves to a new line when the current one is
        // full.
        FlowRow(Modifier.fillMaxWidth()) {
            sites.forEach { entry -> SiteTile(entry.site, entry.icon, onClick = entry.onClick) }
        }
    }
}

// ── Review ────────────────────────────────────────────────────────────────

/** Tri-state checkbox; `null` shows as indeterminate. */
@Composable
fun ReviewCheck(checked: Boolean?, label: String, onChange: (Boolean) -> Unit) {
    // The three Boolean? values map one-to-one onto the checkbox states.
    val state = when (checked) {
        true -> ToggleableState.On
        false -> ToggleableState.Off
        null -> ToggleableState.Indeterminate
    }
    // The callback gets checked != true: On gives false, while Off and Indeterminate both give
    // true. So tapping a mixed box checks it.
    TriStateCheckbox(
        state,
        { onChange(checked != true) },
        Modifier.semantics { contentDescription = label },
    )
}

/**
 * A 44dp-indented checkbox line. Only an explicit false dims the label to onSurfaceVariant; true
 * and null both keep onSurface.
 */
@Composable
fun ChangeLine(label: String, checked: Boolean?, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(start = 44.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReviewCheck(checked, label, onChange)
        Text(
            label,
            color = if (checked == false) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A radio choice with title, optional subtitle and optional trailing content. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReviewChoice(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    style: TextStyle? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The whole row and the RadioButton call the same onClick, so tapping either one selects the
    // choice.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .combinedClickable(onClick = onClick)
            .padding(start = 44.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick)
        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
            // A caller-given style lifts the one-line limit.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = if (style != null) Int.MAX_VALUE else 1,
                overflow = TextOverflow.Ellipsis,
                style = style ?: MaterialTheme.typography.row,
            )
            // The subtitle is at most two lines; when it is null the title stands alone in the
            // column.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Trailing content comes after the weighted column, so it keeps its natural width at the
        // end.
        trailing?.invoke()
    }
}

/** A label beside its lines; the first line is emphasized. Draws nothing for no lines. */
@Composable
fun ReviewFact(label: String, lines: List<String>) {
    // With no lines the function returns before composing anything, so the label does not appear
    // on its own.
    if (lines.isEmpty()) return
    // The label sits in a fixed 88dp column after a 56dp inset, so the value columns of stacked
    // facts line up.
    Row(Modifier.fillMaxWidth().padding(start = 56.dp, top = 6.dp, end = 16.dp)) {
        Text(
            label,
            Modifier.widthIn(min = 88.dp).width(88.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Column(Modifier.weight(1f)) {
            // The first line uses bodyMedium in onSurface; every later line uses bodySmall in
            // onSurfaceVariant.
            lines.forEachIndexed { i, line ->
                Text(
                    line,
                    color = if (i == 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = if (i == 0) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Section header with an optional count and, when [onAll] is given, an "All" checkbox. */
@Composable
fun ReviewHeader(title: String, count: String?, all: Boolean?, onAll: ((Boolean) -> Unit)?) {
    // The top padding comes before heightIn, so the 12dp gap sits outside the 36dp minimum, and
    // the row is at least 48dp tall overall.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(min = 36.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets the title shrink and ellipsize when the count needs
            // room, without stretching, so the count stays right after the title.
            Text(
                title,
                Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.tertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            if (count != null) {
                Text(
                    count,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // "All" appears only when onAll is given. A null all shows the box as indeterminate, and
        // its label is "All " followed by the title.
        if (onAll != null) {
            Text("All", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            ReviewCheck(all, "All $title", onAll)
        }
    }
}

/**
 * A subheading at the same 56dp inset that ReviewFact and ReviewNote use.
 */
@Composable
fun ReviewLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 56.dp, top = 8.dp, end = 16.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * A small explanatory line at the 56dp review inset, with tight top and bottom padding.
 */
@Composable
fun ReviewNote(text: String) {
    Text(
        text,
        Modifier.padding(start = 56.dp, top = 2.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A review row led by a checkbox; the trail appears only when there is a value, a chevron or trailing content. */
@Composable
fun ReviewRow(
    title: String,
    subtitle: String?,
    checked: Boolean?,
    enabled: Boolean = true,
    onCheck: (Boolean) -> Unit,
    value: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    opens: Opens?,
    subtitleLines: Int,
    titleLines: Int = 1,
    onClick: () -> Unit,
) {
    // The lead is always a checkbox labeled with the title. Its changes go to onCheck, separately
    // from the row's onClick.
    val lead: @Composable () -> Unit = { ReviewCheck(checked, title) { if (enabled) onCheck(it) } }
    // The trail is null only when value, opens and trailing are all absent, so PrRow gets null
    // rather than an empty composable.
    val trail: (@Composable () -> Unit)? = if (value == null && opens == null && trailing == null) {
        null
    } else {
        {
            // Inside the trail, trailing content comes first, then the value text, then the
            // chevron.
            Row(verticalAlignment = Alignment.CenterVertically) {
                trailing?.invoke()
                if (value != null) {
                    Text(
                        value,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (opens != null) {
                    Chevron(opens)
                }
            }
        }
    }
    // Everything is passed to PrRow by name, along with the line limits and the row's onClick.
    PrRow(
        title,
        meta = subtitle,
        lead = lead,
        end = trail?.let { t -> { t() } },
        titleMaxLines = titleLines,
        metaMaxLines = subtitleLines,
        onClick = { if (enabled) onClick() },
    )
}
}
