/*
 * Holds the organize pass's fixed tool scope and the small value types for its notices and running
 * state.
 */
package com.alvitec.core.trails

import com.alvitec.core.agents.ToolScope

class Organize {
    /** The tool scope of the organize pass: owned by "passwords", with no tabs, ignoring progress. */
    object NoScope : ToolScope {
        /**
         * Progress text and opened URLs are dropped, so tools run in this scope report nothing.
         */
        override fun doing(what: String) {}

        override val owner: String get() = "passwords"

        override val tabs: List<Nothing> get() = emptyList()

        override fun opened(url: String) {}
    }

    /** A notice for an organize process. */
    data class Notice(val process: String, val text: String, val icon: String, val applied: Boolean = false)

    data class Running(val words: String?, val since: Long, val first: Boolean)
}
