/*
 * The kinds of vault item. Each kind has a short key that names it in routes such as
 * `edit:card:` and in stored rows.
 */
package com.alvitec.core.vault

/** What a vault item is: a login, a payment card, a person's details or a note. */
enum class Kind(val key: String) {
    Login("login"),
    Card("card"),
    Identity("identity"),
    Note("note");

    /** The key as stored rows and wire formats carry it. */
    val wire: String get() = key

    companion object {
        /** The kind a stored key names; see [BwCrypto.of]. */
        fun of(value: String): Kind = BwCrypto.of(value)
    }
}
