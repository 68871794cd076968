package com.alvitec.app.ui.kit

/**
 * One page field input's strip/menu in a single state.
 */
data class FillStripState(
    val options: List<FillOption>,
    val failed: Boolean,
    val logins: Boolean,
    val offer: FillOption?,
)
