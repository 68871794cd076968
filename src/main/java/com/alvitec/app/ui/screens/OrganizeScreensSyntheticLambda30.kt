/*
 * Builds the keyed rows of a lazy list for one organize review, reading the captured
 * OrganizeState, Review and callbacks. A row's drawing is its row class where one
 * exists (a delete group's header is PicturesLambda7 kind 8, wrapped in a
 * ComposableLambdaImpl; the keys come from RootLambda19), else a composable lambda written as
 * source. An optional note comes first, then the
 * chips. Only when the review has a round do that round's header, a body chosen by the round's
 * ordinal, and a closing item follow. Each row object is made fresh on each call and filled
 * through its fields, so it holds only what the captured fields held at that moment.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alvitec.app.ui.LiveFillStateAction
import com.alvitec.app.ui.RootLambda19
import com.alvitec.app.ui.kit.Kit.ReviewChoice
import com.alvitec.app.ui.kit.Kit.ReviewHeader
import com.alvitec.app.ui.kit.Kit.ReviewLabel
import com.alvitec.app.ui.kit.Kit.ReviewNote
import com.alvitec.app.ui.kit.Kit.ReviewRow
import com.alvitec.app.ui.kit.Opens
import com.alvitec.app.ui.kit.PicturesLambda7
import com.alvitec.app.ui.kit.handed
import com.alvitec.core.vault.AfterGroup
import com.alvitec.core.vault.DeleteGroup
import com.alvitec.core.vault.EditGroup
import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.RoundChip
import com.alvitec.core.vault.YouRow
import com.alvitec.core.vault.plural

/** Fills the organize list with the rows of the current review round. */
class OrganizeScreensSyntheticLambda30 : Function1<Any?, Any?> {
    lateinit var state: OrganizeState
    @JvmField var review: Review? = null
    lateinit var onRowAction: Function2<Any?, Any?, Any?>
    lateinit var onMergePick: Function2<Any?, Any?, Any?>
    lateinit var onMergeSet: Function2<Any?, Any?, Any?>
    lateinit var onMergeShow: Function1<Any?, Any?>
    lateinit var onRowToggle: Function1<Any?, Any?>
    lateinit var onGroupAction: Function2<Any?, Any?, Any?>
    lateinit var onChip: Function1<Any?, Any?>
    lateinit var onRound: Function2<Any?, Any?, Any?>
    lateinit var onYouItem: Function1<Any?, Any?>
    lateinit var openKeys: MutableState<*>

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        val content = o as LazyListScope
        val note = state.note
        // The note row is added even when the review is null, under a fixed key.
        if (note != null) {
            content.item(key = "note", content = { ReviewNote(note) })
        }
        val review = this.review
        if (review != null) {
            val merges = review.merges as List<MergeRow>
            // Chips appear only with two or more entries, so a single chip or an empty list adds
            // no row.
            if (review.chips.size > 1) {
                val onChip = this.onChip
                content.item(key = "chips", content = { Chips(review) { chip: RoundChip -> onChip(chip.round) } })
            }
            val round = review.round
            // Without a round nothing below is added, not even the closing item, so such a review
            // shows at most the note and the chips.
            if (round != null) {
                // The key embeds the round's string form, so switching rounds gives the header a
                // new key instead of reusing the old one.
                val key = "round-" + round
                val onRound = this.onRound
                content.item(key = key, content = {
                    Column {
                        // The You round is a pick, so it has no "All" check.
                        ReviewHeader(
                            round.title, review.groupsMeta, review.all,
                            if (round == Round.You) null else { on -> onRound(round, on) },
                        )
                        review.line?.let { ReviewNote(it) }
                    }
                })
                val onRowAction = this.onRowAction
                val onRowToggle = this.onRowToggle
                // Ordinals 3 and 4 share one layout, and an ordinal above 5 throws
                // NoWhenBranchMatchedException.
                when (round.ordinal) {
                    0 -> {
                        val size = review.you.size
                        val keyLambda = RootLambda19(15)
                        keyLambda.first = review
                        val onYouItem = this.onYouItem
                        // This adds one list slot per entry in review.you. The key lambda derives
                        // each slot's key from the review, and the item lambda draws the row.
                        content.items(size, key = handed(keyLambda), itemContent = { index ->
                            val row = review.you[index] as YouRow
                            ReviewChoice(row.title, row.meta, row.chosen, { onYouItem(row.id) })
                        })
                    }
                    1 -> {
                        // The open set is read once before the loop, so every merge row in this
                        // pass sees the same expanded state. The single toggle object writes back
                        // to openKeys for all rows.
                        val value = openKeys.value as Set<*>
                        val shown = state.shown as SnapshotStateMap<String, String>
                        val toggle = LiveFillStateAction(25, openKeys)
                        val onMergePick = this.onMergePick
                        val onMergeSet = this.onMergeSet
                        val onMergeShow = this.onMergeShow
                        for (row in merges) {
                            val rowKey = row.key
                            val expanded = value.contains(rowKey)
                            // Lazy list keys must be unique, so no merge key may repeat or equal
                            // another row's key plus -open. A merge still waiting on a password
                            // choice shows its check as mixed.
                            content.item(key = rowKey, content = {
                                ReviewRow(
                                    row.items.first().title, row.why, if (row.undecided) null else row.on,
                                    onCheck = { onRowAction(row.key, it) },
                                    opens = if (expanded) Opens.Up else Opens.Down,
                                    subtitleLines = 2,
                                    onClick = { toggle(row.key) },
                                )
                            })
                            // An expanded row gets a second slot right under its header, carrying
                            // the pick, set and show callbacks and the state's shown map.
                            if (expanded) {
                                val openKey = rowKey + "-open"
                                content.item(key = openKey, content = {
                                    MergeOpened(
                                        row, shown,
                                        { r, option -> onMergePick(r.key, option.item.id) },
                                        { r, option -> onMergeSet(r.key, option.item.id) },
                                        { option -> onMergeShow(option.item.id) },
                                    )
                                })
                            }
                        }
                        // A note is shown when any merge still needs a choice. The fixed items are
                        // PressMenuKt's fields (mergesNote, groupGap and listEnd in the first
                        // commit, names that exist nowhere).
                        if (merges.any { it.undecided }) {
                            content.item(key = "merges-note", content = handed(`_lambda$_1834807821`))
                        }
                    }
                    2 -> {
                        for (group in review.deletes as List<DeleteGroup>) {
                            // first() throws NoSuchElementException on an empty group, so every
                            // delete group must hold at least one item. That first item's key
                            // names the group's header slot.
                            val headerKey = "deletes-" + group.items.first().key
                            val header = PicturesLambda7(8)
                            header.captured = group
                            content.item(key = headerKey, content = handed(ComposableLambdaImpl(-503219083, true, header)))
                            val size = group.items.size
                            val keyLambda = RootLambda19(17)
                            keyLambda.first = group
                            content.items(size, key = handed(keyLambda), itemContent = { index ->
                                val row = group.items[index]
                                ReviewRow(
                                    row.item.title, row.holds, row.on, onCheck = { on -> onRowAction(row.key, on) },
                                    opens = Opens.Screen, subtitleLines = 2, onClick = { onRowToggle(row.item.id) },
                                )
                            })
                        }
                    }
                    3, 4 -> {
                        for (group in review.edits as List<EditGroup>) {
                            val label = group.label
                            // A group without a label adds no label row. Two groups with the same
                            // label would repeat a key, which a lazy list rejects.
                            if (label != null) {
                                val labelKey = "label-" + label
                                content.item(key = labelKey, content = { ReviewLabel(label) })
                            }
                            val size = group.rows.size
                            val keyLambda = RootLambda19(16)
                            keyLambda.first = group
                            val rows = OrganizeRowItem(group, { r, on -> onRowAction(r.key, on) }, { r -> onRowToggle(r.item.id) }, state)
                            content.items(size, key = handed(keyLambda), itemContent = rows)
                        }
                    }
                    5 -> {
                        val onGroupAction = this.onGroupAction
                        for (group in review.groups as List<AfterGroup>) {
                            // Each group adds a header, one row per item and a gap. Group names
                            // and item ids form the keys, so they must be unique across the round;
                            // for example, two groups both holding item 7 would both add i-7. A
                            // group that no move fills has nothing to uncheck.
                            val groupKey = "g-" + group.name
                            content.item(key = groupKey, content = {
                                ReviewHeader(
                                    group.name ?: "No group", plural(group.items.size, "item"), group.state,
                                    if (group.moves.isEmpty()) null else { on -> onGroupAction(group.name, on) },
                                )
                            })
                            for (item in group.items) {
                                val itemKey = "i-" + item.item.id
                                content.item(key = itemKey, content = {
                                    AfterRow(item, { k, on -> onRowAction(k, on) }, { id -> onRowToggle(id) })
                                })
                            }
                            content.item(key = "gap-" + group.name, content = handed(`lambda$1928042540`))
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                // The closing item follows every round's body and has no key, so the list
                // identifies it by position.
                content.item(content = handed(`_lambda$_1771482327`))
            }
        }
        return Unit
    }
}
