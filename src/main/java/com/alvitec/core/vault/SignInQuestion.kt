package com.alvitec.core.vault

/** A sign-in question put to the user: its text, the logins it names
 *  and the reason it is asked. */
data class SignInQuestion(
    val id: String,
    val owner: String,
    val trail: String?,
    val text: String,
    val logins: List<QuestionLogin>,
    val reason: String,
)
