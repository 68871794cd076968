package com.alvitec.app.ui.kit

/** One row of a menu: an id, an icon, a label, an optional danger treatment
 *  and an optional divider line above the row. */
data class MenuItem(
    val id: String,
    val icon: String,
    val label: String,
    val danger: Boolean = false,
    val divider: Boolean = false,
)
