/*
 * What a page asks of the person: a login, a new password, a payment or personal details. The
 * page script reports these by their serial names, e.g. "new_password".
 */
package com.alvitec.core.browser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One kind of request a page's forms make. */
@Serializable
enum class Ask {
    @SerialName("login") Login,
    @SerialName("new_password") NewPassword,
    @SerialName("payment") Payment,
    @SerialName("personal") Personal;

    companion object {
        /** The ask named [name] in the page script's words, or null. */
        fun named(name: String): Ask? = entries.firstOrNull { serializer().descriptor.getElementName(it.ordinal) == name }
    }
}
