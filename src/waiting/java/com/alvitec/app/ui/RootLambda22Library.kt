/*
 * The text input library's body that R8 merged into RootLambda22 (id 2): it signals the stylus
 * handwriting trigger, creating its flow on first use. It uses a member the library keeps private,
 * so this file stays out of the build; the library runs its own copy.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The library body for id 2, over RootLambda22's target and flag. */
internal fun rootLambda22Library(target: Any?, flag: Boolean): Any? {
        when (2) {
            2 -> {
                val adapter = target as AndroidLegacyPlatformTextInputServiceAdapter
                if (flag) {
                    // the trigger flow is created lazily on first use
                    var trigger = adapter.backingStylusHandwritingTrigger
                    if (trigger == null) {
                        // With no replay, an extra buffer of two and DROP_LATEST, tryEmit never
                        // suspends, and new signals are discarded once two are already waiting.
                        trigger = MutableSharedFlow(0, 2, BufferOverflow.DROP_LATEST)
                        adapter.backingStylusHandwritingTrigger = trigger
                    }
                    trigger.tryEmit(Unit)
                }
                return Unit
            }
        }
        return Unit
}
