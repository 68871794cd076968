/*
 * Holds a section's id, title, stored count, folded flag and its groups, and names the id of the
 * logins section.
 */
package com.alvitec.app.ui.screens

import com.alvitec.core.vault.Kind

data class VaultSection(val id: String, val title: String, val count: Int,
                        val folded: Boolean, val groups: ArrayList<VaultGroup>)

/** The id of the logins section, the one section that shows the tag chips. */
val LOGINS: String = Kind.Login.key
