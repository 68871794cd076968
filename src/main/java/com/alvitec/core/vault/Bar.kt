/*
 * Holds a bar's text, optional extra text, enabled flag and reason.
 */
package com.alvitec.core.vault

data class Bar(
    val text: String,
    val more: String?,
    val reason: String?,
    val enabled: Boolean,
)
