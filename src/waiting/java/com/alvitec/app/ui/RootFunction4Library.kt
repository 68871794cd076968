/*
 * The saveable library body that R8 merged into RootFunction4 (id 1): it points a SaveableHolder at
 * a new registry or key and registers it again. It uses members the library keeps private, so this
 * file stays out of the build; rememberSaveable runs its own copy.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

/** The library body for id 1, over RootFunction4's six slots. */
@Suppress("UNCHECKED_CAST")
internal fun rootFunction4Library(slot0: Any, slot1: Any, slot2: Any?, slot3: Any?, slot4: Any?, slot5: Any) {
  when (1) {
    1 -> {
        val holder = slot0 as SaveableHolder<Any?>
        val active = slot1 as Saver<Any?, Any>
        val registry = slot2 as SaveableStateRegistry?
        val key = slot3 as String
        val slots = slot4
        val inputs = slot5 as Array<Any?>
        // The registry comparison is by reference, so a different registry instance counts as a
        // change even if it is equal.
        val hasStringValueChanged = holder.registry !== registry
        if (hasStringValueChanged) {
            holder.registry = registry
        }
        val hasKeyChanged = holder.key != key
        if (hasKeyChanged) {
            holder.key = key
        }
        // Saver, value and inputs are refreshed on every call, while registration is touched only
        // when the registry or key changed.
        holder.saver = active
        holder.value = slots
        holder.inputs = inputs
        // we only should re-register if something actually changed.
        val entry = holder.entry
        // With no entry yet there is nothing to move, so the holder stays unregistered here.
        if (entry != null && (hasStringValueChanged || hasKeyChanged)) {
            entry.unregister()
            holder.entry = null
            holder.register()
        }
    }
  }
}
