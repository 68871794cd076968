/*
 * Holds one group of untyped items, possibly unnamed, with a folded flag.
 */
package com.alvitec.app.ui.screens

data class VaultGroup(val name: String?, val items: ArrayList<Any>, val folded: Boolean)
