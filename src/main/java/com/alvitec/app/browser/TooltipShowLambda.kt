/*
 * Shows a tooltip and then dismisses it. A show at UserInput priority waits with no limit; a show
 * at any other priority is cut off after 1500 ms.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.alvitec.app.browser

import androidx.compose.foundation.MutatePriority
import androidx.compose.material3.TooltipStateImpl
import kotlinx.coroutines.withTimeout

class TooltipShowLambda(
    private val impl: TooltipStateImpl,
    private val priority: MutatePriority,
    private val show: suspend () -> Unit
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            if (priority == MutatePriority.UserInput) {
                show()
            } else {
                // On timeout, withTimeout throws, and the finally block still runs.
                withTimeout(1500L) { show() }
            }
        } finally {
            // A tooltip shown at PreventUserInput priority is never dismissed here, even when show
            // throws or times out.
            if (priority != MutatePriority.PreventUserInput) {
                impl.dismiss()
            }
        }
    }
}
