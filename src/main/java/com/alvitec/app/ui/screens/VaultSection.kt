/*
 * Holds a section's id, title, stored count, folded flag and its groups.
 */
package com.alvitec.app.ui.screens

data class VaultSection(val id: String, val title: String, val count: Int,
                        val folded: Boolean, val groups: ArrayList<VaultGroup>)
