/*
 * Holds where a menu was pressed, its header and its items; equality and hashing cover all four
 * fields, so the same menu pressed at a new position gives a different value.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.MenuItem

/** A press menu: where it was pressed, a header and the menu items. */
data class PressUi(val x: Float, val y: Float, val header: String, val items: List<MenuItem>)
