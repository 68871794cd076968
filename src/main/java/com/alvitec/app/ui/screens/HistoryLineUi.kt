package com.alvitec.app.ui.screens

import com.alvitec.app.ui.kit.LineLead

/** One row of the history screen, ready to draw. */
data class HistoryLineUi(
    val key: String,
    val title: String,
    val second: String,
    val lead: LineLead,
    val age: String,
    val written: Boolean,
    val onClick: () -> Unit,
    val onForget: () -> Unit,
)
