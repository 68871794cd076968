/*
 * One merge as the review's Duplicates round shows it: its key, whether it is checked, whether it
 * still waits on a password choice, the items it joins and the passwords to pick from.
 */
package com.alvitec.core.vault

/**
 * A merge row. [on] is checked and ready; [undecided] is checked but still waiting on a password
 * choice, so it can't be applied yet. [passwords] offers each distinct password once, by the item
 * that holds it.
 */
data class MergeRow(
    val key: String,
    val on: Boolean,
    val undecided: Boolean,
    val items: List<ItemRef>,
    val why: String,
    val passwords: List<Option>,
)
