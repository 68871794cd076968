/*
 * The rounds of an organize review, in the order they are offered: who you are, duplicates,
 * deletions, sites, names and groups.
 */
package com.alvitec.core.vault

/** One round of the organize review. */
enum class Round {
    You,
    Duplicates,
    Delete,
    Sites,
    Names,
    Groups;

    /** The round's name as its chip shows it. */
    val title: String get() = name
}
