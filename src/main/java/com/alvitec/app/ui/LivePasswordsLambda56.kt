/*
 * A lifecycle observer with two roles chosen by classId. target must be set to the matching type
 * before any event arrives, or the cast throws.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.internal.SavedStateRegistryImpl

class LivePasswordsLambda56(val classId: Int) : LifecycleEventObserver {
    var target: Any? = null

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (classId) {
            0 -> {
                // Counts resumes by adding one to the int state on every ON_RESUME, so composables
                // that read it recompose after the screen resumes.
                val state = target as MutableIntState
                if (event === Lifecycle.Event.ON_RESUME) state.intValue++
            }
            else -> {
                val registry = target as SavedStateRegistryImpl
                // Saving is allowed only between ON_START and ON_STOP, and every other event
                // leaves the flag unchanged.
                if (event === Lifecycle.Event.ON_START) registry.isAllowingSavingState = true
                else if (event === Lifecycle.Event.ON_STOP) registry.isAllowingSavingState = false
            }
        }
    }
}
