/*
 * Starts at most one unlock attempt for each value of until and launches it in scope.
 * fromElsewhere is true only when itemId is set and itemBack holds.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alvitec.core.vault.Vault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LivePasswordsRefresh(
    private val asks: Boolean,
    private val itemId: String?,
    private val itemBack: Boolean,
    private val scope: CoroutineScope,
    private val askedFor: MutableState<Long?>,
    private val until: State<Long>,
    private val vault: Vault,
    private val reason: () -> String,
    private val onClose: () -> Unit,
) {
    fun refresh() {
        if (!asks || askedFor.value == until.value) return

        // The value is recorded before the launch, so a second refresh with the same until returns
        // early while the unlock is still running.
        askedFor.value = until.value
        val overItemBack = itemId != null && itemBack
        scope.launch { LivePasswordsEffect().unlock(vault, reason, overItemBack, onClose) }
    }
}
