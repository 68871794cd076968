/*
 * What the security check sends about a page: its address, site and title, what its forms ask
 * for, the forms themselves, its text, and the saved logins to compare it with (a page asking
 * for a password on a site no saved login names is worth a closer look).
 */
package com.alvitec.core.security

import com.alvitec.core.browser.FormInfo
import kotlinx.serialization.Serializable

/** The page facts the security check judges. */
@Serializable
data class SecurityData(
    val url: String,
    val site: String,
    val title: String,
    val asks: List<String>,
    val forms: List<FormInfo>,
    val text: String,
    val logins: List<SavedLogin>,
)

/** A saved login by its title, with the sites it belongs to. */
@Serializable
data class SavedLogin(val name: String, val sites: List<String>)
