/*
 * The orders of the vault search: ranked matches best first (id 2), and the whole vault by title
 * when the query is empty (id 3). InUseComparator 17 breaks the ties of id 2.
 */
package com.alvitec.core.vault

/** Orders search results; [id] picks the order, as [ChoicesKt.search] creates them. */
class ReviewsOfComparator(@JvmField val id: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (id) {
        // Pairs of an item and its match rank, higher ranks first: 4 sorts before 2.
        2 -> ((b as Pair<*, *>).second as Int).compareTo((a as Pair<*, *>).second as Int)
        // Items by title without case, so "bank" and "Bank" are equal here.
        else -> (a as ItemMeta).title.lowercase().compareTo((b as ItemMeta).title.lowercase())
    }
}
