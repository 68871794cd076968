/*
 * Tracks the organize pass's phase from ready through looking, changing and applying to an ended
 * state with its message.
 */
package com.alvitec.core.trails

/** Where the organize pass stands. */
sealed interface OrganizeStatus {
    data object Ready : OrganizeStatus
    data class Looking(val since: Long, val words: String?) : OrganizeStatus
    data class Changing(var words: String, var since: Long) : OrganizeStatus
    data object Applying : OrganizeStatus
    data class Ended(var reason: String, var proposal: Boolean) : OrganizeStatus {
        /**
         * A reason of exactly "Stopped" wins over proposal; otherwise proposal picks which failure
         * message comes before the reason.
         */
        val text: String get() = when {
            reason == "Stopped" -> "Stopped"
            proposal -> "Couldn't change the proposal · $reason"
            else -> "Couldn't look through your passwords · $reason"
        }
    }
}
