/*
 * What the vault lists about an item without opening its secrets: its kind, names, group, tags,
 * sites, custom fields, the kinds of secret it holds and its times. The secrets themselves stay
 * sealed; passwordTag and totpTag let a caller compare a password or a code key without them.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** An item's listing data. Times are epoch milliseconds; [deletedAt] is set while in the trash. */
@Serializable
data class ItemMeta(
    val id: String,
    val kind: Kind,
    val title: String,
    val username: String,
    val hint: String,
    val group: String?,
    val tags: List<String>,
    val sites: List<ItemSite>,
    val service: String?,
    val fields: List<CustomField>,
    val has: Set<Holds>,
    val signInWith: String?,
    val created: Long,
    val updated: Long,
    val used: Long,
    val deletedAt: Long?,
    val passwordTag: String?,
    val totpTag: String?,
    val passwordSince: Long?,
    val parts: Set<String>,
) {
    /** The id the item is known by outside this device, in stamps and exports. */
    val externalId: String get() = id

    /** The sites where signing in with this item has worked. */
    val verifiedSites: Set<String>
        get() = sites.filter { it.verified }.map { it.site }.toSet()

    /** Whether the item holds a value for a field of [slot], as its stored [parts] say. */
    fun fills(slot: Slot): Boolean = Handles.part(kind, slot)?.let { it in parts } == true
}
