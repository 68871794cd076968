/*
 * One place an item signs in: a site such as `google.co.uk`, or an app as
 * `androidapp://com.example.app`.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * A site bound to an item: [site] groups the item (the registrable domain, or the app), [url]
 * is the address as it was typed or seen, and [verified] tells whether a sign-in there worked.
 */
@Serializable
data class ItemSite(
    val site: String,
    val url: String,
    val verified: Boolean,
)
