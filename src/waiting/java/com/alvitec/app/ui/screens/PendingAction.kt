/*
 * Stores a deferred call's inputs in three untyped fields, which must be filled before invoke
 * runs. Each branch casts them to the types it needs, so a field holding the wrong type makes
 * invoke throw.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.savedstate.internal.SavedStateRegistryImpl
import com.alvitec.app.qa.QaQueueDb

/**
 * A deferred call chosen by [id]: 0 clears a pending value and reports [enabled] to a callback;
 * any other id drops the saved-state provider under a key, if it was registered.
 */
class PendingAction(val id: Int) : () -> Unit {
    var receiver: Any? = null
    var enabled: Boolean = false
    var argument: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (id) {
            0 -> {
                val callback = receiver as (Boolean) -> Unit
                val flag = enabled
                (argument as MutableState<Any?>).value = null
                callback(flag)
            }
            else -> {
                val registered = enabled
                val db = receiver as QaQueueDb
                val key = argument as String
                if (registered) {
                    val helper = db.helper as SavedStateRegistryImpl
                    // The providers map is changed only while the helper's lock is held, and
                    // removing a key that is absent leaves the map unchanged.
                    synchronized(helper.lock) {
                        helper.keyToProviders.remove(key)
                    }
                }
            }
        }
    }
}
