/*
 * Builds the keyed rows of a lazy list for one organize review, reading the captured
 * OrganizeState, Review and callbacks. Each row's drawing is wrapped in a ComposableLambdaImpl. An
 * optional note comes first, then the chips. Only when the review has a round do that round's
 * header, a body chosen by the round's ordinal, and a closing item follow. Each row object is made
 * fresh on each call and filled through its fields, so it holds only what the captured fields held
 * at that moment.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.alvitec.app.ui.LiveFillSyntheticLambda22
import com.alvitec.app.ui.LiveFillSyntheticLambda28
import com.alvitec.app.ui.RootLambda19
import com.alvitec.app.ui.RootSyntheticLambda39
import com.alvitec.app.ui.RootSyntheticLambda47
import com.alvitec.app.ui.kit.PicturesSyntheticLambda7
import com.alvitec.app.ui.kit.RowsSyntheticLambda16
import com.alvitec.app.ui.kit.RowsSyntheticLambda34
import com.alvitec.core.vault.Review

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

    override fun invoke(o: Any?): Any? {
        val content = o as LazyListIntervalContent
        val note = state.note
        // The note row is added even when the review is null, under a fixed key.
        if (note != null) {
            val lambda = RowsSyntheticLambda16(7)
            lambda.text = note
            content.item(key = "note", content = ComposableLambdaImpl(1563969108, true, lambda))
        }
        val review = this.review
        if (review != null) {
            val merges = review.merges
            // Chips appear only with two or more entries, so a single chip or an empty list adds
            // no row.
            if (review.chips.size > 1) {
                val lambda = RootSyntheticLambda39(12)
                lambda.subject = review
                lambda.action = onChip
                content.item(key = "chips", content = ComposableLambdaImpl(1204572102, true, lambda))
            }
            val round = review.round
            // Without a round nothing below is added, not even the closing item, so such a review
            // shows at most the note and the chips.
            if (round != null) {
                // The key embeds the round's string form, so switching rounds gives the header a
                // new key instead of reusing the old one.
                val key = "round-" + round
                val lambda = RowsSyntheticLambda34(2)
                lambda.round = round
                lambda.review = review
                lambda.action = onRound
                content.item(key = key, content = ComposableLambdaImpl(-214439052, true, lambda))
                // Ordinals 3 and 4 share one layout, and an ordinal above 5 throws
                // NoWhenBranchMatchedException.
                when (round.ordinal) {
                    0 -> {
                        val size = review.you.size
                        val keyLambda = RootLambda19(15)
                        keyLambda.first = review
                        val itemLambda = LiveFillSyntheticLambda28(1)
                        itemLambda.review = review
                        itemLambda.action = onYouItem
                        // This adds one list slot per entry in review.you. The key lambda derives
                        // each slot's key from the review, and the item lambda draws the row.
                        content.items(size, key = keyLambda, itemContent = ComposableLambdaImpl(-1479942356, true, itemLambda))
                    }
                    1 -> {
                        // The open set is read once before the loop, so every merge row in this
                        // pass sees the same expanded state. The single toggle object writes back
                        // to openKeys for all rows.
                        val value = openKeys.value as Set<*>
                        val shown = state.shown
                        val toggle = LiveFillSyntheticLambda22(25)
                        toggle.openKeys = openKeys
                        for (row in merges) {
                            val rowKey = row.key
                            val expanded = value.contains(rowKey)
                            val header = ThingsScreensSyntheticLambda22(1)
                            header.row = row
                            header.expanded = expanded
                            header.action = onRowAction
                            header.onToggle = toggle
                            // Lazy list keys must be unique, so no merge key may repeat or equal
                            // another row's key plus -open.
                            content.item(key = rowKey, content = ComposableLambdaImpl(1344245999, true, header))
                            // An expanded row gets a second slot right under its header, carrying
                            // the pick, set and show callbacks and the state's shown map.
                            if (expanded) {
                                val openKey = rowKey + "-open"
                                val panel = PageScreensSyntheticLambda21(1)
                                panel.row = row
                                panel.shown = shown
                                panel.onPick = onMergePick
                                panel.onSet = onMergeSet
                                panel.onShow = onMergeShow
                                content.item(key = openKey, content = ComposableLambdaImpl(968278858, true, panel))
                            }
                        }
                        // A note is shown when any merge still needs a choice.
                        if (merges.any { it.needsChoice }) {
                            content.item(key = "merges-note", content = PressMenuKt.mergesNote)
                        }
                    }
                    2 -> {
                        for (group in review.deletes) {
                            // first() throws NoSuchElementException on an empty group, so every
                            // delete group must hold at least one item. That first item's key
                            // names the group's header slot.
                            val headerKey = "deletes-" + group.items.first().key
                            val header = PicturesSyntheticLambda7(8)
                            header.group = group
                            content.item(key = headerKey, content = ComposableLambdaImpl(-503219083, true, header))
                            val size = group.items.size
                            val keyLambda = RootLambda19(17)
                            keyLambda.first = group
                            val rowLambda = RootSyntheticLambda47(1)
                            rowLambda.group = group
                            rowLambda.action = onRowAction
                            rowLambda.toggle = onRowToggle
                            content.items(size, key = keyLambda, itemContent = ComposableLambdaImpl(1766535678, true, rowLambda))
                        }
                    }
                    3, 4 -> {
                        for (group in review.edits) {
                            val label = group.label
                            // A group without a label adds no label row. Two groups with the same
                            // label would repeat a key, which a lazy list rejects.
                            if (label != null) {
                                val labelKey = "label-" + label
                                val labelLambda = RowsSyntheticLambda16(8)
                                labelLambda.text = label
                                content.item(key = labelKey, content = ComposableLambdaImpl(-981677272, true, labelLambda))
                            }
                            val size = group.rows.size
                            val keyLambda = RootLambda19(16)
                            keyLambda.first = group
                            val rowLambda = DownloadsScreenSyntheticLambda1(1)
                            rowLambda.group = group
                            rowLambda.action = onRowAction
                            rowLambda.toggle = onRowToggle
                            rowLambda.state = state
                            content.items(size, key = keyLambda, itemContent = ComposableLambdaImpl(-224979567, true, rowLambda))
                        }
                    }
                    5 -> {
                        for (group in review.groups) {
                            // Each group adds a header, one row per item and a gap. Group names
                            // and item ids form the keys, so they must be unique across the round;
                            // for example, two groups both holding item 7 would both add i-7.
                            val groupKey = "g-" + group.name
                            val header = RootSyntheticLambda39(10)
                            header.subject = group
                            header.action = onGroupAction
                            content.item(key = groupKey, content = ComposableLambdaImpl(-2040497035, true, header))
                            for (item in group.items) {
                                val itemKey = "i-" + item.item.id
                                val row = RootSyntheticLambda39(11)
                                row.subject = item
                                row.action = onRowAction
                                content.item(key = itemKey, content = ComposableLambdaImpl(207665837, true, row))
                            }
                            content.item(key = "gap-" + group.name, content = PressMenuKt.groupGap)
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                // The closing item follows every round's body and has no key, so the list
                // identifies it by position.
                content.item(content = PressMenuKt.listEnd)
            }
        }
        return Unit
    }
}
