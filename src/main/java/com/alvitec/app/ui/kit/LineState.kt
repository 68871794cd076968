package com.alvitec.app.ui.kit

/**
 * A [StatusLine]'s whole surface: what the line says, its kind, and optionally one action + its back-out.
 */
data class LineState(
    val text: String,
    val icon: String?,
    val action: String? = null,
    val kind: LineKind = LineKind.Notice,
    val detail: String? = null,
    val dismiss: String? = null,
)
