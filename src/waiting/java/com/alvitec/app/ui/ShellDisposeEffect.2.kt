/*
 * The library bodies that R8 merged into ShellDisposeEffect as kinds 1 to 11: Compose's back
 * handlers, infinite and nested transitions, window insets, lazy saveable state, press
 * interactions, text links and selection. They reach the libraries' private members, so they
 * compile only inside those libraries; this file stays out of the build, as the compiled twins do.
 */
package com.alvitec.app.ui

import android.view.View
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.TransitionInstance
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat

/** ShellDisposeEffect's library kinds, by the same kind numbers. */
internal object ShellDisposeEffectLibrary {
    fun dispose(kind: Int, wiring: Any?, nav: Any?) {
        when (kind) {
            1 -> (wiring as androidx.activity.compose.internal.BackHandlerDispatcherCompat).removeHandler(nav as androidx.activity.compose.ComposeBackHandler)
            2 -> (wiring as androidx.activity.compose.internal.BackHandlerDispatcherCompat).removeHandler(nav as androidx.activity.compose.ComposePredictiveBackHandler)
            3 -> (wiring as androidx.compose.animation.core.InfiniteTransition)._animations.remove(nav as androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState<*, *>)
            4 -> (wiring as TransitionInstance)._transitions.remove(nav as TransitionInstance)
            // Only a deferred animation that has data has an animation to remove; without data
            // this branch does nothing.
            5 -> (nav as Transition<*>.DeferredAnimation<*, *>).data?.let { (wiring as TransitionInstance)._animations.remove(it.animation) }
            6 -> (wiring as TransitionInstance)._animations.remove(nav as Transition<*>.TransitionAnimationState<*, *>)
            7 -> {
                val holder = wiring as WindowInsetsHolder
                val view = nav as View
                // The holder is shared through this count: going from 2 to 1 keeps the listeners,
                // and only going from 1 to 0 detaches them.
                holder.accessCount--
                // The last user detaches the insets listeners from the view.
                if (holder.accessCount == 0) {
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    view.setWindowInsetsAnimationCallback(null)
                    view.removeOnAttachStateChangeListener(holder.insetsListener)
                }
            }
            // Adds the key to the holder's set of previously composed keys.
            8 -> (wiring as LazySaveableStateHolder).previouslyComposedKeys += nav as Any
            9 -> {
                val pressed = wiring as MutableState<PressInteraction.Press?>
                // A press that is still pending is cancelled on the interaction source, so
                // collectors see it end, and is then forgotten; with no press, nothing is emitted.
                pressed.value?.let { stale ->
                    (nav as MutableInteractionSourceImpl?)?.tryEmit(PressInteraction.Cancel(stale))
                    pressed.value = null
                }
            }
            10 -> (wiring as TextLinkScope).annotators.remove(nav as Function1<*, *>)
            11 -> {
                val state = wiring as SelectionState
                // Identity check: if another manager has since taken over the state, it keeps its
                // manager and selection.
                if (state.manager === nav as SelectionManager) {
                    state.manager = null
                    state.selection = null
                }
            }
        }
    }
}
