/*
 * What a group of autofill fields is for. The autofill service groups a form's fields by it, and
 * its key travels in the "purpose" extra to AutofillActivity, which reads it back.
 */
package com.alvitec.app.vault.provider

/** What a field of an autofill form takes: a login, a card, identity details or a 2-step code. */
enum class Purpose(val key: String) {
    Login("login"),
    Card("card"),
    Identity("identity"),
    Code("code"),
}
