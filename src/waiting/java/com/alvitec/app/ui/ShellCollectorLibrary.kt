/*
 * Flow collectors of Compose's foundation library and of kotlinx.coroutines that R8 merged into
 * ShellCollector (kinds 1, 2, 3 and the rest): the debug indication's interaction counters, a
 * style state's interaction flags, the legacy text field's input session and collectLatest's
 * transform. They use members the libraries keep private or internal, so this file stays out of
 * the build; the libraries run their own.
 */
package com.alvitec.app.ui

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
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextInputService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.internal.ChildCancelledException
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal suspend fun shellCollectorLibrary(
    kind: Int, context: Any?, notifyLauncher: Any?, permissions: Any?, snackbar: Any?, value: Any?,
) {
        when (kind) {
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
