/*
 * A short reference to an item for review rows: enough to show it without its secrets.
 */
package com.alvitec.core.vault

/** An item as a review row shows it; [site] picks its icon, a key icon when null. */
data class ItemRef(
    val id: String,
    val title: String,
    val username: String,
    val site: String?,
)
