/*
 * Never suspends itself, so the callback runs at once in the caller's coroutine.
 */
package com.alvitec.app.ui

/** Runs [showRow] as a single suspend step, for a LaunchedEffect. */
internal suspend fun showRowLater(showRow: () -> Unit) {
    showRow()
}
