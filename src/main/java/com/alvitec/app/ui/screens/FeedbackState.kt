package com.alvitec.app.ui.screens

/** Everything the feedback screen shows. */
data class FeedbackState(
    val text: String,
    val sentWith: String,
    val line: ProcessLine?,
    val shot: ShotUi?,
    val apply: ApplyUi,
)
