/*
 * What a quick-launch offer does when picked: open a URL, run a search, or run an app command.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

/** One offer's action, with the [url], [query] or [command] its [kind] uses. */
@Serializable
data class Action(
    val kind: Kind,
    val url: String?,
    val query: String?,
    val command: String?,
) {
    /** The kinds of action. */
    @Serializable
    enum class Kind {
        Open,
        Search,
        Command,
    }
}
