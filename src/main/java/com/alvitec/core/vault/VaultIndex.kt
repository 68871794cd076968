/*
 * Declares the search-index entry for Passwords and derives which sites an item's service peers
 * add.
 */
package com.alvitec.core.vault

import com.alvitec.core.request.Doc
import com.alvitec.core.request.Lead

/** The search-index document for Passwords. */
val passwordsDoc = Doc("passwords", "Passwords", "Passwords",
    Lead.Icon("key"), "logins passkeys cards vault keys accounts")

// The sites that other items of the same service cover and this item doesn't,
// sorted and without duplicates; entries containing a scheme are skipped.
internal fun serviceSites(item: ItemMeta, all: List<ItemMeta>): List<String> {
    // Items without a service have no peers, so the result is empty.
    val service = item.service ?: return emptyList()
    val own = item.sites.map(ItemSite::site).toSet()
    return all.filter { it.service == service && it.id != item.id }
        .flatMap { it.sites }
        .map(ItemSite::site)
        .filterNot { "://" in it || it in own }
        .toSortedSet()
        .toList()
}
