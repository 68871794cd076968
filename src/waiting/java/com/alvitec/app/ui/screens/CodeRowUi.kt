/*
 * Holds one code row with value equality over all seven fields: the item's id, its lead, title and
 * optional meta line, and its current code with the seconds left in its period.
 */
package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LeadUi

/** Mutable UI state for one code row. */
/** One row of the 2-step codes block. */
data class CodeRowUi(
    val id: String,
    val lead: LeadUi,
    val title: String,
    val meta: String? = null,
    val code: String? = null,
    // Whole seconds left in the current code period.
    val secondsLeft: Int = 0,
    // Length of the code period in seconds.
    val period: Int = 0,
)
