/*
 * Models a result as either success (Ok) or a failure carrying a reason.
 */
package com.alvitec.core.browser

// Whether something succeeded, or why it failed.
sealed interface Outcome {
    data class Failed(val reason: String) : Outcome
    data object Ok : Outcome
}
