/*
 * Finds the user's own email among the saved logins, and makes the identity that holds it when
 * the vault has none yet, so fill has the user's details to offer. An email counts as the user's
 * when at least two logins sign in with it: "ana@mail.example" on a shop and a bank is hers.
 */
package com.alvitec.core.vault

import java.util.Locale

/** The user's own identity, as the saved logins show it. */
object OwnIdentity {

    private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

    /** The email most live logins sign in with, when two or more share it; else null. */
    fun email(items: List<ItemMeta>): String? = items
        .filter { it.kind == Kind.Login && it.deletedAt == null }
        .map { it.username.trim().lowercase(Locale.ROOT) }
        .filter(EMAIL::matches)
        .groupingBy { it }.eachCount()
        .filterValues { it >= 2 }
        .maxByOrNull { it.value }?.key

    /** Save an identity holding [email], chosen as the user's own; its id. */
    fun make(vault: Vault, email: String): String {
        val id = vault.insert(vault.sealed(Draft(Kind.Identity, email, secrets = Secrets(identity = Identity(email = email)))))
        vault.setOwn(id)
        return id
    }
}
