/*
 * Serializable record of per-id choices whose set and setAll return new copies instead of changing
 * this instance.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class Choices(
    val off: Set<String> = emptySet(),
    val on: Set<String> = emptySet(),
    val password: Map<String, String> = emptyMap(),
    val code: Map<String, String> = emptyMap(),
) {
    // Moves the id into `on` when enabled, otherwise into `off`.
    fun set(id: String, keep: Boolean) = if (keep)
        copy(off = off - id, on = on + id)
    else
        copy(off = off + id, on = on - id)

    /**
     * Folds over ids from left to right, so a duplicate id just repeats the same move, and an
     * empty collection returns this unchanged.
     */
    fun setAll(ids: Collection<String>, keep: Boolean): Choices =
        ids.fold(this) { c, id -> c.set(id, keep) }
}
