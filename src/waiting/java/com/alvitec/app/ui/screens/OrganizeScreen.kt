/*
 * The organize review screen: ProcessScreen over the review's list, which organizeItems builds,
 * sharing a saved openRow value and a list state that jumps back to the top whenever the review
 * round changes. Moved here unchanged from PressMenu.kt; it waits, with organizeItems and the
 * organize pane's lowered rows, for its callbacks to be fitted to LiveOrganize's call.
 */
@file:JvmMultifileClass
@file:JvmName("PressMenuKt")

package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.alvitec.app.ui.kit.MenuWord
import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Option
import com.alvitec.core.vault.Review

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
