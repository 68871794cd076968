/*
 * Handles each value a flow emits in one of several ways, chosen by the constructor's kind, and
 * uses the four untyped fields as that way's inputs. The creator must fill the fields with the
 * types the chosen branch casts them to before the first emit, or the cast throws
 * ClassCastException. Kind 0 offers a one-time notification permission request behind a snackbar.
 * Kinds 1 and 2 turn press, hover and focus interactions into counters or style flags, and kind 3
 * opens or closes a text input session as focus changes. Any other kind cancels and joins the
 * previous transform job before launching a new one for each value.
 */
package com.alvitec.app.ui

import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.DefaultDebugIndication.DefaultDebugIndicationInstance
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.style.InteractionSet
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.endInputSession
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.startInputSession
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextInputService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChildCancelledException

/**
 * The fields are public JvmFields so the creator can set them directly; what each one holds
 * depends on kind, so their names fit only branch 0.
 */
internal class ShellCollector(private val kind: Int) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    @JvmField var context: Any? = null
    @JvmField var notifyLauncher: Any? = null
    @JvmField var permissions: Any? = null
    @JvmField var snackbar: Any? = null
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Offer the notification permission once, through a snackbar action
            0 -> {
                val alert = value as String
                val contextCtx = context as android.content.Context
                val notifyLauncher = notifyLauncher as ManagedActivityResultLauncher<String, *>
                val permissions = permissions as android.content.SharedPreferences
                val snackbar = snackbar as SnackbarHostState
        // Returning here while permission is already granted keeps the asked flag unset.
        if (contextCtx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        if (permissions.getBoolean("asked", false)) return
        // The flag is saved before the snackbar appears, so the offer is never repeated, even if
        // the snackbar is dismissed or the coroutine is cancelled while it waits.
        permissions.edit().putBoolean("asked", true).apply()
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped; only
        // ActionPerformed launches the system permission request.
        if (snackbar.showSnackbar(alert, duration = SnackbarDuration.Short) ==
            androidx.compose.material3.SnackbarResult.ActionPerformed) {
            notifyLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    
            }
            // Counts pressed, hovered and focused interactions for the debug indication
            1 -> {
                val it = value as Interaction
                val snackbar = snackbar as Ref.IntRef
                val permissions = permissions as Ref.IntRef
                val contextCtx = context as Ref.IntRef
                val notifyLauncher = notifyLauncher as DefaultDebugIndicationInstance
                // Each counter goes up on a start interaction and down on its matching end, so
                // overlapping sources add up; two presses then one release leave the press count
                // at 1, still pressed.
                when (it) {
            is PressInteraction.Press -> contextCtx.element++
            is PressInteraction.Release -> contextCtx.element--
            is PressInteraction.Cancel -> contextCtx.element--
            is HoverInteraction.Enter -> permissions.element++
            is HoverInteraction.Exit -> permissions.element--
            is FocusInteraction.Focus -> snackbar.element++
            is FocusInteraction.Unfocus -> snackbar.element--
        }
        val pressed = contextCtx.element > 0
        val hovered = permissions.element > 0
        val focused = snackbar.element > 0
        // The three flags are compared before being written so that draw is invalidated only when
        // at least one of them actually flipped.
        var changed = false
        if (notifyLauncher.isPressed != pressed) {
            notifyLauncher.isPressed = pressed
            changed = true
        }
        if (notifyLauncher.isHovered != hovered) {
            notifyLauncher.isHovered = hovered
            changed = true
        }
        if (notifyLauncher.isFocused != focused) {
            notifyLauncher.isFocused = focused
            changed = true
        }
        if (changed) notifyLauncher.invalidateDraw()
    
            }
            // Tracks interactions as pressed (1), hovered (2) and focused (4) style flags
            2 -> {
                val it = value as Interaction
                val snackbar = snackbar as InteractionSet
                val permissions = permissions as MutableStyleState
                val contextCtx = context as InteractionSet
                val notifyLauncher = notifyLauncher as InteractionSet
                // Each category keeps its own set of active interactions. An end event removes the
                // start event it carries (press, enter or focus), and the flag is then recomputed
                // from whether setOrValue is still non-null.
                when (it) {
            is PressInteraction.Press -> {
                contextCtx.add(it)
                permissions.predefinedState.updateFlag(1, true)
            }
            is PressInteraction.Release -> {
                contextCtx.remove(it.press)
                permissions.predefinedState.updateFlag(1, contextCtx.setOrValue != null)
            }
            is PressInteraction.Cancel -> {
                contextCtx.remove(it.press)
                permissions.predefinedState.updateFlag(1, contextCtx.setOrValue != null)
            }
            is HoverInteraction.Enter -> {
                snackbar.add(it)
                permissions.predefinedState.updateFlag(2, true)
            }
            is HoverInteraction.Exit -> {
                snackbar.remove(it.enter)
                permissions.predefinedState.updateFlag(2, snackbar.setOrValue != null)
            }
            is FocusInteraction.Focus -> {
                notifyLauncher.add(it)
                permissions.predefinedState.updateFlag(4, true)
            }
            is FocusInteraction.Unfocus -> {
                notifyLauncher.remove(it.focus)
                permissions.predefinedState.updateFlag(4, notifyLauncher.setOrValue != null)
            }
            else -> {
                // Other interactions change no flag; this loop only checks every custom state key
                // and throws IllegalStateException on a null one.
                for (entry in permissions.customStates.entries) {
                    checkNotNull(entry.key)
                }
            }
        }
    
            }
            // Starts or ends the text input session as focus changes
            3 -> {
                val focused = value as Boolean
                val snackbar = snackbar as TextFieldSelectionManager
                val contextCtx = context as LegacyTextFieldState
                val notifyLauncher = notifyLauncher as ImeOptions
                val permissions = permissions as TextInputService
                // A session starts only when the emitted value is true and the state also reports
                // focus; every other case, including true while hasFocus is false, ends the
                // session.
                if (focused && contextCtx.hasFocus) {
                startInputSession(
                    permissions,
                    contextCtx,
                    snackbar.value,
                    notifyLauncher,
                    snackbar.offsetMapping
                )
            } else {
                endInputSession(contextCtx)
            }
    
            }
            // Cancels the previous child job, then launches the transform for the new value
            else -> {
                // The ObjectRef keeps the child job alive across emits, so each new value sees the
                // job started for the one before it.
                val ownerJob = context as kotlin.jvm.internal.Ref.ObjectRef<kotlinx.coroutines.Job?>
                var job = ownerJob.element
                if (job != null) {
                    job.cancel(ChildCancelledException("Child of the scoped flow was cancelled"))
                    // Joining waits until the cancelled job has finished, so two transforms never
                    // run at once.
                    job.join()
                }
                // UNDISPATCHED runs the transform on the caller's thread up to its first
                // suspension, so it has started before emit returns.
                job = (permissions as kotlinx.coroutines.CoroutineScope).launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                    (snackbar as kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest<Any?, Any?>).transform(
                        notifyLauncher as FlowCollector<Any?>,
                        value
                    )
                }
                ownerJob.element = job
    
            }
        }
    }
}
