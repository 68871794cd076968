/*
 * Holds one item being composed; only kind, title and secrets lack defaults, and the optional
 * timestamps stay null when unknown.
 */
package com.alvitec.core.vault

data class Draft(
    val kind: Kind,
    val title: String,
    val username: String = "",
    val group: String? = null,
    val tags: List<String> = emptyList(),
    val sites: List<ItemSite> = emptyList(),
    val service: String? = null,
    val fields: List<CustomField> = emptyList(),
    val signInWith: String? = null,
    val secrets: Secrets,
    val created: Long? = null,
    // When a secret's age is already known.
    val passwordSince: Long? = null,
    val sources: List<String> = emptyList(),
) {
    /** What a listing shows in place of the secret, as [BwCrypto.hint] gives it. */
    val hint: String get() = BwCrypto.hint(kind, secrets)

    /** Which kinds of secret this item holds. */
    val holds: Set<Holds> get() = BwCrypto.holds(secrets)
}
