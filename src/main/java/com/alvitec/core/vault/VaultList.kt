/*
 * How the passwords list is laid out: the kinds in their section order, a section's groups of
 * items, and the label an item's row is known by.
 */
package com.alvitec.core.vault

/** The shape of the vault's list screen. */
object VaultList {
    /** The sections in the order the list shows them. */
    val KINDS = listOf(Kind.Login, Kind.Identity, Kind.Card, Kind.Note)

    /** One kind's section: how many items it holds and its groups, unnamed (null) first. */
    data class Section(val kind: Kind, val count: Int, val groups: List<Pair<String?, List<ItemMeta>>>)

    /** What a row is called: the title, or the username when the title is blank. */
    fun label(meta: ItemMeta): String = meta.title.ifBlank { meta.username }
}
