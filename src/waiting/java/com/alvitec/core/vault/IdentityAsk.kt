/*
 * One ask to sign in or fill details on a tab's site, queued by the sign-in command for the tab's
 * shell to answer: with a saved login, the picker, the page's words or the user's identity.
 */
package com.alvitec.core.vault

/**
 * An ask for [tab] on [site]. [logins] are the saved logins that fit, [signIn] marks a sign-in,
 * [note] is told to the user, [words] are the user's own words for the fill, and [ended] ends a
 * sign-in with that line.
 */
data class IdentityAsk(
    val tab: String,
    val site: String,
    val label: String,
    val signIn: Boolean,
    val logins: List<String> = emptyList(),
    val note: String? = null,
    val words: List<String> = emptyList(),
    val ended: String? = null,
)
