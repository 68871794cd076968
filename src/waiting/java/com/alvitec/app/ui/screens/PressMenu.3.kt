/*
 * Composables for the password-organize review screen. MergeOpened shows the expanded details of
 * one merge row: the copies being merged, the password and 2-step code options to keep, the
 * resulting item, what else is kept, and the outcome afterwards. NoteLine draws an indented note
 * with an optional action word. OrganizeScreen hands its state and callbacks to ProcessScreen and
 * builds the list body through organizeItems, sharing a saved openRow value and a list state that
 * jumps back to the top whenever the review round changes.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.MenuWord
import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Option
import com.alvitec.core.vault.Review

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
            Kit.ReviewFact(
                if (index == 0) "Merges" else "",
                listOf(copy.item.title, listOfNotNull(username, sites, copy.date).joinToString(" \u00b7 ")),
            )
        }
        // The password heading and choices appear only when options exist. Each hint is looked up
        // by item id and is null when the map has no entry.
        if (opened.passwords.isNotEmpty()) {
            Kit.ReviewLabel("Password that stays")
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
            Kit.ReviewLabel("2-step code that stays")
            for (option in opened.codes) {
                Kit.ReviewChoice(
                    "From \u201c${option.item.title}\u201d",
                    listOfNotNull(option.item.site, option.date).joinToString(" \u00b7 "),
                    option.chosen,
                    { onPickCode(row, option) },
                )
            }
            // The codes note sits inside the codes block, so it never shows when there are no code
            // options.
            opened.codesNote?.let { Kit.ReviewNote(it) }
        }
        val becomes = opened.becomes
        // The label shows whether the row is switched on: "Becomes" when on, "If merged" when off.
        // The second line follows the same null-dropping join as the copies above.
        Kit.ReviewFact(
            if (row.on) "Becomes" else "If merged",
            listOf(
                becomes.title,
                listOfNotNull(
                    becomes.username.ifEmpty { null },
                    opened.becomesSites.joinToString(", ").ifEmpty { null },
                ).joinToString(" \u00b7 "),
            ),
        )
        Kit.ReviewFact("Also kept", opened.alsoKept)
        // Every part after the first starts with a capital letter.
        val after = opened.after.split(" \u00b7 ")
        Kit.ReviewFact(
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
            WordAction(actionLabel, onAction, null)
        }
    }
}

@Composable
fun OrganizeScreen(
    state: OrganizeState,
    onBack: () -> Unit,
    onToggleHelp: () -> Unit,
    onPickPassword: (MergeRow, Option) -> Unit,
    onPickCode: (MergeRow, Option) -> Unit,
    onOpenRow: (MergeRow) -> Unit,
    onShowPassword: (Option) -> Unit,
    onToggleRow: (MergeRow, Boolean) -> Unit,
    onPickItem: (MergeRow, Boolean) -> Unit,
    onSplit: (MergeRow, Boolean) -> Unit,
    onSkip: (MergeRow) -> Unit,
    onUndo: (MergeRow) -> Unit,
    onApply: () -> Unit,
    onFixAll: () -> Unit,
    onCancel: () -> Unit,
    onEnd: () -> Unit,
    hidden: Set<String> = emptySet(),
) {
    // rememberSaveable keeps this nullable string across recreation. It is passed into
    // organizeItems as its shared state.
    val openRow = rememberSaveable { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val review: Review? = state.review
    // A new round starts back at the top of the list.
    LaunchedEffect(review?.round) {
        listState.scrollToItem(0)
    }
    val endWord = MenuWord("End without applying", onClick = onEnd)
    // Row building is deferred to organizeItems, which runs inside ProcessScreen's lazy list.
    val body: LazyListScope.() -> Unit = {
        organizeItems(
            state,
            review,
            onPickPassword,
            onPickItem,
            onSplit,
            onSkip,
            onUndo,
            onToggleRow,
            onOpenRow,
            onPickCode,
            onShowPassword,
            openRow,
        )
    }
    // The "End without applying" word is dropped while state.applying is true, leaving an empty
    // list.
    ProcessScreen(
        "Organize passwords",
        onBack,
        onToggleHelp,
        state.apply,
        onCancel,
        null,
        state.line,
        onApply,
        onFixAll,
        listOfNotNull(endWord.takeUnless { state.applying }),
        listState,
        body,
    )
}
