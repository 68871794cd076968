/*
 * A request to file a vault item under one more site, such as an Android app link
 * `androidapp://com.example.mail`, so fill offers it there.
 */
package com.alvitec.core.vault

/** File the item [ref] names under [site]. */
data class PinRequest(
    val ref: Ref,
    val site: String,
)

/** Which vault item a request names. */
sealed interface Ref {
    /** A saved login, by its item id. */
    data class Login(val id: String) : Ref
}
