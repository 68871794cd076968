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
    Note("note"),
}
