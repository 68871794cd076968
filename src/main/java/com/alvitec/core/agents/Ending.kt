package com.alvitec.core.agents

import kotlinx.serialization.json.JsonElement

/**
 * How a run stopped.
 */
sealed interface Ending {
    /** Answered with a result. [output] is the structured result, or null when there is none; [text] is the result as a string. */
    data class Answered(val output: JsonElement?, val text: String) : Ending

    /** Waiting on the user. */
    data object Parked : Ending

    /** Stopped at its limit. */
    data object Capped : Ending

    /**
     * Stopped on failure. [reason] names what went wrong; [retryable] tells whether running again may help.
     */
    data class Failed(val reason: String, val retryable: Boolean) : Ending {
        /** Whether the failure was the input being too long ("too_long" or an HTTP 413). */
        val tooLong get() = reason == "too_long" || reason == "http 413" || reason.startsWith("http 413 ")
    }
}
