package com.alvitec.core.vault

import java.util.ArrayList

/** A sign-in question put to the user: its text, the logins it names
 *  and the reason it is asked. */
internal data class SignInQuestion(
    val id: String,
    val owner: String?,
    val trail: String?,
    val text: String,
    val logins: ArrayList<String>,
    val reason: String,
)
