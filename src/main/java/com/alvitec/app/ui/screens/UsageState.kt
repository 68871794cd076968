/*
 * Holds a total account state and an optional per-purpose list.
 */
package com.alvitec.app.ui.screens

data class UsageState(
    val total: AccountState,
    /** Per-purpose breakdown. */
    val purposes: List<PurposeRowState>?,
)
