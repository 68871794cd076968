/*
 * Holds one process row; the only public constructor fixes the title to "Organize passwords", so
 * callers can't set another.
 */
package com.alvitec.core.trails

/** One process row: its title, state, whether it's ready, and its start time if known. */
data class OrganizeRow private constructor(val process: String, val title: String, val state: String, val ready: Boolean, val since: Long?) {
    constructor(process: String, state: String, ready: Boolean, since: Long?) : this(process, "Organize passwords", state, ready, since)
}
