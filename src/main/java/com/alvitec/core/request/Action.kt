/*
 * What a quick-launch offer does when picked: open a URL, run a search, or run an app command.
 */
package com.alvitec.core.request

import com.alvitec.core.pages.pageKey
import kotlinx.serialization.Serializable

/** One offer's action, with the [url], [query] or [command] its [kind] uses. */
@Serializable
data class Action(
    val kind: Kind,
    val url: String?,
    val query: String?,
    val command: String?,
) {
    /**
     * What the action leads to, one offer per target: an Open action's page key, such as
     * "mail.example/inbox", "search:" and the query, or "command:" and the command; null when the
     * field its kind needs is blank.
     */
    val target: String?
        get() = when (kind) {
            Kind.Open -> url?.let { pageKey(it) }?.ifEmpty { null }
            Kind.Search -> query?.trim()?.lowercase()?.ifEmpty { null }?.let { "search:$it" }
            Kind.Command -> command?.trim()?.ifEmpty { null }?.let { "command:$it" }
        }

    /** The kinds of action. */
    @Serializable
    enum class Kind {
        Open,
        Search,
        Command,
    }
}
