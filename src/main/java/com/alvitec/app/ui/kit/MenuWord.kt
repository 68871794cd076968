package com.alvitec.app.ui.kit

/** One entry of a word menu: a label, whether it is checked, an optional value
 *  shown beside it, an optional divider and the action run on a click. */
data class MenuWord(
    val label: String,
    val checked: Boolean = false,
    val value: String? = null,
    val divider: Boolean = false,
    val onClick: () -> Unit,
)
