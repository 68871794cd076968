/*
 * The organize review screen: ProcessScreen over the review's list, which
 * OrganizeScreensSyntheticLambda30 builds, sharing a saved openRow value and a list state that
 * jumps back to the top whenever the review round changes. Its callbacks come in the order
 * LiveOrganize hands them: back, asking for a change, the review's checks and picks, showing a
 * password, opening an item, then stopping the look, ending without applying, trying again and
 * applying.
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
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Round

@Composable
fun OrganizeScreen(
    state: OrganizeState,
    onBack: () -> Unit,
    onAsk: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onGroup: (String?, Boolean) -> Unit,
    onRound: (Round) -> Unit,
    onYou: (String) -> Unit,
    onCode: (String, String) -> Unit,
    onPassword: (String, String) -> Unit,
    onAll: (Round, Boolean) -> Unit,
    onShowPassword: (String) -> Unit,
    onOpen: (String) -> Unit,
    onStop: () -> Unit,
    onEnd: () -> Unit,
    onRetry: () -> Unit,
    onApply: () -> Unit,
    hidden: Set<String> = emptySet(),
) {
    // rememberSaveable keeps the keys of the opened merges across recreation. It is passed to the
    // list's builder as its shared state.
    val openRow = rememberSaveable { mutableStateOf(emptySet<String>()) }
    val listState = rememberLazyListState()
    val review: Review? = state.review
    // A new round starts back at the top of the list.
    LaunchedEffect(review?.round) {
        listState.scrollToItem(0)
    }
    val endWord = MenuWord("End without applying", onClick = onEnd)
    // Row building is deferred to the slot builder, which runs inside
    // ProcessScreen's lazy list; the checks and picks go to it as its untyped callbacks.
    @Suppress("UNCHECKED_CAST")
    val rows = OrganizeScreensSyntheticLambda30().also {
        it.state = state
        it.review = review
        it.onRowAction = onToggle as (Any?, Any?) -> Any?
        it.onRowToggle = onOpen as (Any?) -> Any?
        it.onGroupAction = onGroup as (Any?, Any?) -> Any?
        it.onChip = onRound as (Any?) -> Any?
        it.onRound = onAll as (Any?, Any?) -> Any?
        it.onYouItem = onYou as (Any?) -> Any?
        it.onMergePick = onPassword as (Any?, Any?) -> Any?
        it.onMergeSet = onCode as (Any?, Any?) -> Any?
        it.onMergeShow = onShowPassword as (Any?) -> Any?
        it.openKeys = openRow
    }
    val body: LazyListScope.() -> Unit = { rows(this) }
    // The "End without applying" word is dropped while state.applying is true, leaving an empty
    // list.
    ProcessScreen(
        "Organize passwords",
        onBack,
        onAsk,
        state.apply,
        onApply,
        line = state.line,
        onStop = onStop,
        onNoteAction = onRetry,
        actions = listOfNotNull(endWord.takeUnless { state.applying }),
        listState = listState,
        content = body,
    )
}
