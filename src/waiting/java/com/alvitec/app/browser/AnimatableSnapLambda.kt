/*
 * Moves an Animatable to a value at once, with no animation: it stops any running animation,
 * clamps the value to the bounds, and sets it as both current and target.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "INVISIBLE_SETTER", "EXPOSED_PARAMETER_TYPE")

package com.alvitec.app.browser

import androidx.compose.animation.core.Animatable

class AnimatableSnapLambda(
    private val animatable: Animatable<Any?, *>,
    private val value: Any?
) : suspend () -> Unit {

    override suspend fun invoke() {
        animatable.endAnimation()
        val snappedValue = animatable.clampToBounds(value)
        animatable.internalState.value = snappedValue
        // Setting the target as well leaves nothing to animate toward an older target.
        animatable.targetValue = snappedValue
    }
}
