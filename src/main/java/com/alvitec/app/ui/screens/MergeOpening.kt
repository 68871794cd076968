/*
 * What an opened merge row of the organize review shows, worked out from the row itself: each
 * item it joins (its sites and the date its password was set), the passwords to pick from when
 * they differ, the item it becomes (the kept item with every site of the copies) and what happens
 * afterwards. A merge of Mail and Mail (old) becomes Mail with both sites, and the one copy goes to
 * Passwords Trash for 30 days.
 */
package com.alvitec.app.ui.screens

import com.alvitec.core.vault.Copy
import com.alvitec.core.vault.ItemRef
import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Option

/**
 * The details of one merge: [copies] in the row's order (the kept item first), the [passwords]
 * and [codes] to choose from with the [codesNote] beside them, the item it [becomes] with
 * [becomesSites], the facts [alsoKept] and the outcome [after], its parts joined by " · ".
 */
class MergeOpening(
    val copies: List<Copy>,
    val passwords: List<Option>,
    val codes: List<Option>,
    val codesNote: String?,
    val becomes: ItemRef,
    val becomesSites: List<String>,
    val alsoKept: List<String>,
    val after: String,
)

/**
 * The row's details. The row names no 2-step codes, so none are offered; its passwords are offered
 * only when there are two or more to choose from.
 */
val MergeRow.opened: MergeOpening
    get() {
        val copies = items.map { ref ->
            Copy().apply {
                item = ref
                sites = listOfNotNull(ref.site)
                date = passwords.firstOrNull { it.item.id == ref.id }?.date?.ifEmpty { null }
            }
        }
        val gone = items.size - 1
        return MergeOpening(
            copies,
            if (passwords.size > 1) passwords else emptyList(),
            emptyList(),
            null,
            items.first(),
            items.mapNotNull { it.site }.distinct(),
            emptyList(),
            if (gone == 1) "the copy goes to Passwords Trash for 30 days" else "$gone copies go to Passwords Trash for 30 days",
        )
    }
