/*
 * One ask to sign in or fill details on a tab's site, queued by the sign-in command for the tab's
 * shell to answer: with a saved login, the picker, the user's words or the user's identity.
 */
package com.alvitec.core.vault

/**
 * An ask for [tab] on [site]. [words] are the user's own words for it (the account to sign in
 * with, or what to fill), [signIn] marks a sign-in, [logins] are the saved logins that fit,
 * [note] is told to the user, and [ended] ends a sign-in with that line.
 */
data class IdentityAsk(
    val tab: String,
    val site: String,
    val words: String,
    val signIn: Boolean,
    val logins: List<String> = emptyList(),
    val note: String? = null,
    val ended: String? = null,
)
