/*
 * The library collectors that R8 merged into SheetWiringCollector as cases 2 (a link's interaction
 * state), 4 (a ripple's state layer) and 13 (first with a predicate, which ends its flow through
 * kotlinx's internal abort). They reach the libraries' private members, so they compile only
 * inside those libraries; this file stays out of the build, as the compiled twins do.
 */
package com.alvitec.app

import kotlinx.coroutines.launch

/** SheetWiringCollector's library cases, by the same class ids. */
class SheetWiringCollectorLibrary(private val classId: Int) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    @JvmField var before: Any? = null
    @JvmField var owner: Any? = null
    override suspend fun emit(value: Any?) { when (classId) {
        2 -> { val it = value as androidx.compose.foundation.interaction.Interaction; val delegate = before as androidx.compose.foundation.text.LinkStateInteractionSourceObserver; val interactions = owner as androidx.collection.MutableObjectList<androidx.compose.foundation.interaction.Interaction>
            when (it) {
                is androidx.compose.foundation.interaction.HoverInteraction.Enter -> interactions.add(it)
                is androidx.compose.foundation.interaction.HoverInteraction.Exit -> interactions.remove(it.enter)
                is androidx.compose.foundation.interaction.FocusInteraction.Focus -> interactions.add(it)
                is androidx.compose.foundation.interaction.FocusInteraction.Unfocus -> interactions.remove(it.focus)
                is androidx.compose.foundation.interaction.PressInteraction.Press -> interactions.add(it)
                is androidx.compose.foundation.interaction.PressInteraction.Release -> interactions.remove(it.press)
                is androidx.compose.foundation.interaction.PressInteraction.Cancel -> interactions.remove(it.press)
            }
            // bit flags: focused = 1, hovered = 2, pressed = 4
            var state = 0
            // The state is rebuilt from scratch on every event; for example a hover plus a press
            // gives 2 or 4 = 6.
            for (i in 0 until interactions.size) { val interaction = interactions[i]
                when (interaction) {
                    is androidx.compose.foundation.interaction.HoverInteraction.Enter -> state = state or 2
                    is androidx.compose.foundation.interaction.FocusInteraction.Focus -> state = state or 1
                    is androidx.compose.foundation.interaction.PressInteraction.Press -> state = state or 4
                }
            }
            delegate.interactionState.intValue = state }
        // Press events bypass the state layer and go to the ripple, or wait in pendingInteractions
        // until the node has a valid size.
        4 -> { val scope = before as kotlinx.coroutines.CoroutineScope; val interaction = value as androidx.compose.foundation.interaction.Interaction; val me = owner as androidx.compose.material3.internal.ripple.AndroidRippleNode
            if (interaction is androidx.compose.foundation.interaction.PressInteraction) { if (me.hasValidSize) me.handlePressInteraction(interaction) else me.pendingInteractions.add(interaction) }
            var endValue = 0f
            val interactions = me.interactions
            // false when the interaction is not one the state layer tracks
            fun state(): Boolean { if (interaction is androidx.compose.foundation.interaction.HoverInteraction.Enter) interactions.add(interaction)
                else if (interaction is androidx.compose.foundation.interaction.HoverInteraction.Exit) interactions.remove(interaction.enter)
                else if (interaction is androidx.compose.foundation.interaction.FocusInteraction.Focus) { interactions.add(interaction); me.isFocused = true }
                else if (interaction is androidx.compose.foundation.interaction.FocusInteraction.Unfocus) { interactions.remove(interaction.focus)
                    // On Unfocus, finding any remaining Focus returns true early, so isFocused
                    // stays set.
                    var i = 0
                    val size = interactions.size
                    while (i < size) { val it = interactions[i]; i++
                        if (it is androidx.compose.foundation.interaction.FocusInteraction.Focus) return true }
                    me.isFocused = false }
                else if (interaction is androidx.compose.foundation.interaction.DragInteraction.Start) interactions.add(interaction)
                else if (interaction is androidx.compose.foundation.interaction.DragInteraction.Stop) interactions.remove(interaction.start)
                else if (interaction is androidx.compose.foundation.interaction.DragInteraction.Cancel) interactions.remove(interaction.start)
                else return false
                // Every tracked kind reaches this point, so the layer is re-evaluated even when a
                // remove found nothing.
                return true }
            if (state()) {
                // The newest tracked interaction wins; after hover then focus the layer shows
                // focus until that focus ends.
                val current = interactions.lastOrNull()
                val config = me.rippleNodeConfig()
                if (me.currentInteraction != current) { if (current != null) {
                    // Target opacity depends on the kind and on the config allowing it: 0.08 for
                    // hover, 0.1 for focus and 0.16 for drag, otherwise 0.
                    endValue = if (current is androidx.compose.foundation.interaction.HoverInteraction.Enter) { if (config.hover is androidx.compose.material3.internal.ripple.RippleNodeConfig.Hover.Opacity) 0.08f else 0f }
                    else if (current is androidx.compose.foundation.interaction.FocusInteraction.Focus) { if (config.focus is androidx.compose.material3.internal.ripple.RippleNodeConfig.Focus.Opacity) 0.1f else 0f }
                    else if (current is androidx.compose.foundation.interaction.DragInteraction.Start) { if (config.drag is androidx.compose.material3.internal.ripple.RippleNodeConfig.Drag.Opacity) 0.16f else 0f }
                    else 0f
                    var spec = androidx.compose.material3.internal.ripple.DefaultTweenSpec
                    // Hover keeps the default tween, while focus and drag switch to a 45 ms linear
                    // tween.
                    if (current !is androidx.compose.foundation.interaction.HoverInteraction.Enter) { if (current is androidx.compose.foundation.interaction.FocusInteraction.Focus) spec = androidx.compose.animation.core.TweenSpec(45, easing = androidx.compose.animation.core.LinearEasing)
                        else if (current is androidx.compose.foundation.interaction.DragInteraction.Start) spec = androidx.compose.animation.core.TweenSpec(45, easing = androidx.compose.animation.core.LinearEasing) }
                    scope.launch { me.animatedAlpha.animateTo(endValue, spec) }
                } else { val interaction = me.currentInteraction; var spec = androidx.compose.material3.internal.ripple.DefaultTweenSpec
                    // When the list empties, the fade to zero uses a 150 ms linear tween only if
                    // the outgoing interaction was a drag start.
                    if (interaction !is androidx.compose.foundation.interaction.HoverInteraction.Enter && interaction !is androidx.compose.foundation.interaction.FocusInteraction.Focus && interaction is androidx.compose.foundation.interaction.DragInteraction.Start) spec = androidx.compose.animation.core.TweenSpec(150, easing = androidx.compose.animation.core.LinearEasing)
                    scope.launch { me.animatedAlpha.animateTo(0f, spec) } }
                // The redraw request and the currentInteraction update run only when the current
                // interaction changed.
                scope.launch { me.invalidateDraw() }
                me.currentInteraction = current } }
        }
        13 -> { val predicate = owner as suspend (Any?) -> Boolean; if (predicate(value)) { (before as kotlin.jvm.internal.Ref.ObjectRef<Any?>).element = value; throw kotlinx.coroutines.flow.internal.AbortFlowException(this) } }
    } }
}
