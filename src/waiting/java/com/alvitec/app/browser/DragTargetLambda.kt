/*
 * Moves an AnchoredDraggableState to a target. It records the target and runs the drag block.
 * Then, only if the state accepts the target, it drags to that target's anchor at the last
 * velocity and records the target as both settled and current value.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.alvitec.app.browser

import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.restartable

class DragTargetLambda(
    private val state: AnchoredDraggableState<Any?>,
    private val target: Any?,
    private val block: suspend (AnchoredDragScope, DraggableAnchors<Any?>, Any?) -> Unit
) : suspend () -> Unit {

    override suspend fun invoke() {
        state.dragTarget = target
        // restartable cancels and reruns the block whenever the anchors or the drag target change,
        // so the block always works with the latest pair.
        restartable({ state.anchors to state.dragTarget }) { (anchors, latestTarget) ->
            block(state.anchoredDragScope, anchors, latestTarget)
        }
        // If the target is refused, the settled and current values stay as they were.
        if (state.confirmValueChange(target)) {
            val pos = state.anchors.positionOf(target)
            state.anchoredDragScope.dragTo(pos, state.lastVelocity)
            state.settledValue = target
            state.setCurrentValue(target)
        }
    }
}
