/*
 * Bundles a list of rows with two counts and two flags, all of which take part in equals, hashCode
 * and toString, so a change to any one of them gives an unequal value.
 */
package com.alvitec.app.ui.screens

/** The 2-step codes block: its rows, how many codes there are, how many more are hidden, and whether it is open or folded. */
data class CodesUi(val rows: List<*>, val count: Int, val more: Int, val open: Boolean, val folded: Boolean)
