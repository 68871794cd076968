package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineLead

/**
 * One line in a sheet, carrying its own actions. [lead] is the square on the left, [marked] and
 * [dimmed] change how it is drawn, and [chip] with [onChip] is an optional extra action.
 */
data class SheetLineUi(
    val key: String,
    val title: String,
    val lead: LineLead,
    val second: String? = null,
    val written: Boolean = false,
    val marked: Boolean = false,
    val dimmed: Boolean = false,
    val chip: String? = null,
    val onChip: () -> Unit = {},
    val onClick: () -> Unit,
)
