/*
 * One login a sign-in question asks about, shown as "to site as who".
 */
package com.alvitec.core.vault

/** The vault [item] a sign-in would use, [who] it signs in as, and the [site]. */
data class QuestionLogin(
    val item: String,
    val who: String,
    val site: String,
)
