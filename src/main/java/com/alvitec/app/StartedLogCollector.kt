/*
 * Turns each voice state into a mic entry on the QA timeline and writes nothing while the timeline
 * is off.
 */
package com.alvitec.app

import com.alvitec.core.system.Qa
import com.alvitec.core.voice.VoiceState
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Records each voice state change on the QA timeline. */
object StartedLogCollector : FlowCollector<VoiceState> {
    /** Adds a `mic` entry naming the state, with the reason when paused. A no-op while the timeline is off. */
    override suspend fun emit(value: VoiceState) {
        val timeline = Qa.timeline
        if (timeline.on) {
            val paused = value as? VoiceState.Paused
            // A Paused state becomes "paused (" plus its lowercased reason name. Other states use
            // their lowercased class name, or an empty string when the class has no simple name.
            val state = if (paused != null) {
                "paused (" + paused.reason.name.lowercase(Locale.ROOT) + ")"
            } else {
                (value::class.simpleName ?: "").lowercase(Locale.ROOT)
            }
            timeline.record("mic", buildJsonObject { put("state", state) }, false)
        }
    }
}
