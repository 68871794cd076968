/*
 * Holds suspend steps that each branch on fromElsewhere: unlock closes the screen after a failed
 * unlock, release ends a held press, and animate drives a float to 1 or 0.
 */
package com.alvitec.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState

import com.alvitec.core.vault.Vault

internal class LivePasswordsEffect {
    suspend fun unlock(vault: Vault, reason: () -> String, fromElsewhere: Boolean, onClose: () -> Unit) {
        val unlocked = vault.unlock(reason())
        // A failed unlock closes the screen only when fromElsewhere is true; otherwise the caller
        // stays where it is.
        if (!unlocked && fromElsewhere) onClose()
    }

    suspend fun release(
        held: MutableState<PressInteraction.Press?>,
        fromElsewhere: Boolean,
        impl: MutableInteractionSource?,
    ) {
        val press = held.value ?: return
        // A press from elsewhere ends as Release and any other press ends as Cancel, so observers
        // can tell a finished press from an aborted one.
        val end: Interaction = if (fromElsewhere) PressInteraction.Release(press) else PressInteraction.Cancel(press)
        impl?.emit(end)
        // Clearing the held press after the emit means a repeat call finds null and emits nothing,
        // even when impl was null.
        held.value = null
    }

    suspend fun animate(
        animatable: Animatable<Float, AnimationVector1D>,
        fromElsewhere: Boolean,
        spec: AnimationSpec<Float>,
        reason: () -> String,
    ) {
        animatable.animateTo(if (fromElsewhere) 1f else 0f, spec)
        reason()
    }
}
