package com.alvitec.app.ui.kit

/** One list row: a lead, a title, optional meta text and an optional end text. */
data class RowUi(
    val id: String,
    val lead: LeadUi,
    val title: String,
    val meta: String?,
    val end: String? = null,
    val playing: Boolean = false,
)
