/*
 * The keyed rows of the organize review list, as the lowered OrganizeScreensSyntheticLambda30
 * builds them: an optional note first, then, once there is a review, the round chips and, when a
 * round shows, its header, the rows of that round and a closing space. A merge opens in place
 * under its header; the keys of the opened merges live in the shared [open] state, so for example
 * opening merge m1 adds the slot m1-open right under it.
 */
package com.alvitec.app.ui.screens

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.app.ui.kit.Kit.ChangeLine
import com.alvitec.app.ui.kit.Kit.ReviewChoice
import com.alvitec.app.ui.kit.Kit.ReviewHeader
import com.alvitec.app.ui.kit.Kit.ReviewLabel
import com.alvitec.app.ui.kit.Kit.ReviewNote
import com.alvitec.app.ui.kit.Kit.ReviewRow
import com.alvitec.app.ui.kit.Opens
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.core.vault.AfterGroup
import com.alvitec.core.vault.AfterItem
import com.alvitec.core.vault.DeleteGroup
import com.alvitec.core.vault.EditGroup
import com.alvitec.core.vault.Line
import com.alvitec.core.vault.MergeRow
import com.alvitec.app.ui.kit.handed
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.YouRow
import com.alvitec.core.vault.plural

// A fixed list item of PressMenuBodies by its index: 9 the closing space, 11 the merges note,
// 13 the gap after a group. Handed on unchecked: a cast to the function type would check the
// composable lambda's arity and throw.
private fun fixed(index: Int): @Composable LazyItemScope.() -> Unit = handed(rowsBody(index))

/**
 * Adds the rows of [review] to the list. The checks go to [onToggle] by their key, a whole group
 * to [onGroup] by its name and a whole round to [onAll]; a chip picks a round through [onRound],
 * an identity row the user through [onYou]; an opened merge picks the 2-step code and the password
 * that stay through [onCode] and [onPassword] (merge key, item id) and shows a password through
 * [onShow] (item id); a row opens its item through [onOpen].
 */
internal fun LazyListScope.organizeItems(
    state: OrganizeState,
    review: Review?,
    onToggle: (String, Boolean) -> Unit,
    onGroup: (String?, Boolean) -> Unit,
    onRound: (Round) -> Unit,
    onYou: (String) -> Unit,
    onCode: (String, String) -> Unit,
    onPassword: (String, String) -> Unit,
    onAll: (Round, Boolean) -> Unit,
    onShow: (String) -> Unit,
    onOpen: (String) -> Unit,
    open: MutableState<Set<String>>,
) {
    // The note comes even without a review, under a fixed key.
    state.note?.let { note -> item(key = "note") { ReviewNote(note) } }
    if (review == null) return
    // Chips appear only with two or more rounds to pick from.
    if (review.chips.size > 1) item(key = "chips") { Chips(review) { onRound(it.round) } }
    // Without a round nothing below is added, not even the closing space.
    val round = review.round ?: return
    item(key = "round-$round") {
        Column {
            // The You round is a pick, so it has no "All" check.
            ReviewHeader(
                round.title, review.groupsMeta, review.all,
                if (round == Round.You) null else { on -> onAll(round, on) },
            )
            review.line?.let { ReviewNote(it) }
        }
    }
    when (round) {
        Round.You -> {
            val you = review.you.filterIsInstance<YouRow>()
            items(you.size, key = { "you-${you[it].id}" }) {
                val row = you[it]
                ReviewChoice(row.title, row.meta, row.chosen, { onYou(row.id) })
            }
        }
        Round.Duplicates -> {
            val merges = review.merges.filterIsInstance<MergeRow>()
            // The open set is read once, so every merge of this pass sees the same opened keys.
            val opened = open.value
            @Suppress("UNCHECKED_CAST")
            val shown = state.shown as SnapshotStateMap<String, String>
            for (row in merges) {
                val expanded = row.key in opened
                item(key = row.key) {
                    // A merge still waiting on a password choice shows its check as mixed.
                    ReviewRow(
                        row.items.first().title, row.why, if (row.undecided) null else row.on,
                        onCheck = { onToggle(row.key, it) },
                        opens = if (expanded) Opens.Up else Opens.Down,
                        subtitleLines = 2,
                        onClick = { open.value = if (expanded) open.value - row.key else open.value + row.key },
                    )
                }
                if (expanded) item(key = row.key + "-open") {
                    MergeOpened(
                        row, shown,
                        { r, option -> onPassword(r.key, option.item.id) },
                        { r, option -> onCode(r.key, option.item.id) },
                        { option -> onShow(option.item.id) },
                    )
                }
            }
            // A note is shown when any merge still needs a choice.
            if (merges.any { it.undecided }) item(key = "merges-note", content = fixed(11))
        }
        Round.Delete -> for (group in review.deletes.filterIsInstance<DeleteGroup>()) {
            // The first item's key names the group's header slot.
            item(key = "deletes-" + group.items.first().key) { ReviewLabel(group.why) }
            items(group.items.size, key = { group.items[it].key }) {
                val row = group.items[it]
                ReviewRow(
                    row.item.title, row.holds, row.on, onCheck = { on -> onToggle(row.key, on) },
                    opens = Opens.Screen, subtitleLines = 2, onClick = { onOpen(row.item.id) },
                )
            }
        }
        Round.Sites, Round.Names -> for (group in review.edits.filterIsInstance<EditGroup>()) {
            group.label?.let { label -> item(key = "label-$label") { ReviewLabel(label) } }
            items(
                group.rows.size, key = { group.rows[it].key },
                itemContent = OrganizeRowItem(group, { r, on -> onToggle(r.key, on) }, { r -> onOpen(r.item.id) }, state),
            )
        }
        Round.Groups -> for (group in review.groups.filterIsInstance<AfterGroup>()) {
            // Each group adds a header, one row per item and a gap; a group that no move fills has
            // nothing to uncheck.
            item(key = "g-" + group.name) {
                ReviewHeader(
                    group.name ?: "No group", plural(group.items.size, "item"), group.state,
                    if (group.moves.isEmpty()) null else { on -> onGroup(group.name, on) },
                )
            }
            for (after in group.items) item(key = "i-" + after.item.id) { AfterRow(after, onToggle, onOpen) }
            item(key = "gap-" + group.name, content = fixed(13))
        }
    }
    // The closing item follows every round's body and has no key.
    item(content = fixed(9))
}

// One item as it will be after the round, with a check line for each of its changes.
@Composable
private fun AfterRow(after: AfterItem, onToggle: (String, Boolean) -> Unit, onOpen: (String) -> Unit) = Column {
    val ref = after.item
    PrRow(ref.title, meta = ref.username.ifEmpty { null }, lead = { SiteOrKey(ref) }, onClick = { onOpen(ref.id) })
    for (line in after.lines.filterIsInstance<Line>()) ChangeLine(line.text, line.on) { onToggle(line.key, it) }
}

/**
 * Draws a cached app [icon] at 24 dp, whether it is held as an image bitmap, a bitmap or a
 * drawable; null for anything else.
 */
internal fun appIconContent(icon: Any): (@Composable () -> Unit)? {
    val bitmap = when (icon) {
        is ImageBitmap -> icon
        is Bitmap -> icon.asImageBitmap()
        is Drawable -> icon.toBitmap().asImageBitmap()
        else -> return null
    }
    return { Image(bitmap, null, Modifier.size(24.dp)) }
}
