/*
 * Derives the token mode and records the user's low-token choice. Every lateinit field must be
 * assigned before use, or access throws. setLowToken writes the choice to settings, then publishes
 * it on choice.
 */
package com.alvitec.core.modes

import com.alvitec.core.system.LowTokenChoice
import com.alvitec.core.system.Settings

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Modes {
    lateinit var settings: Settings
    lateinit var clock: Clock
    lateinit var lowToken: StateFlow<Boolean>
    lateinit var noToken: StateFlow<NoTokenCause?>
    lateinit var unreachable: MutableStateFlow<Boolean>
    lateinit var choice: MutableStateFlow<LowTokenChoice?>

    fun setLowToken(on: Boolean) {
        // The choice lasts one day; for example, turning it on stores "on|" plus the epoch
        // milliseconds of now plus one day.
        val until = clock.now() + 1.days
        val c = LowTokenChoice(on, until)
        settings.put("low_token", if (on) "on|${until.toEpochMilliseconds()}" else "off|${until.toEpochMilliseconds()}")
        choice.value = c
    }

    internal fun mode(
        cause: NoTokenCause?,
        choice: LowTokenChoice?,
    ): Mode =
        when {
            // A no-token cause outranks any low-token choice, so being offline always gives
            // NoToken.
            cause != null -> Mode.NoToken
            choice?.on == true -> Mode.LowToken
            else -> Mode.Normal
        }

    // Being offline takes precedence over an unreachable relay.
    internal fun noTokenCause(
        online: Boolean,
        unreachable: Boolean,
    ): NoTokenCause? =
        when {
            !online -> NoTokenCause.Offline
            unreachable -> NoTokenCause.Unreachable
            else -> null
        }
}
