/*
 * Reacts to each flow emission with a behaviour picked by classId. The value is cast by id: a List
 * of TaskLine for 2, Boolean for 3, VoiceState for 4, and Heard for any id above 4. A value of
 * another type throws ClassCastException. The wiring must be assigned before the first emission.
 */
package com.alvitec.app

import com.alvitec.core.shell.TaskLine
import com.alvitec.core.system.Qa
import com.alvitec.core.voice.Heard
import com.alvitec.core.voice.VoiceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Collects the wiring's flows: vault reindexing, credential changes, task needs, feedback flushes, the mute
* setting and heard speech. */
class WiringCollector(private val classId: Int) : FlowCollector<Any?> {
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var wiring: Wiring

    override suspend fun emit(value: Any?) {
        when (classId) {
            // Each emission reindexes the vault on the IO dispatcher.
            0 -> withContext(Dispatchers.IO, WiringWork(wiring, 1))
            1 -> flushThenCheckUpdate()
            2 -> {
                val taskWork = wiring.taskWork
                val shownTab = wiring.browser.shown.value?.id
                val surfaced = taskWork.surfaced
                // A line's need is surfaced once, and only while its tab (if any) is the one shown.
                for (line in value as List<TaskLine>) {
                    val needs = line.needs ?: continue
                    val tab = line.tab
                    // && binds tighter than ||, so a line is skipped when it belongs to another
                    // tab, or when surfaced already holds this same need. A changed need surfaces
                    // again.
                    if (tab != null && tab != shownTab || surfaced[line.id] == needs) continue
                    surfaced[line.id] = needs
                    // Several lines can surface in one emission; the last one written stays shown.
                    taskWork.shown.value = line.id
                }
            }
            // A false emission does nothing.
            3 -> if (value as Boolean) wiring.feedback.flush()
            // Only Muted stores true; every other state stores false.
            4 -> wiring.voicePrefs.edit()
                    .putBoolean("muted", (value as VoiceState) == VoiceState.Muted).apply()
            // Heard speech goes to an open voice search, else to the shell.
            else -> {
                val heard = wiring.heard
                val txt = (value as Heard).text
                val search = heard.search
                if (search != null) {
                    val timeline = Qa.timeline
                    // Only a hidden flag is recorded, never the heard text.
                    if (timeline.on) {
                        timeline.record(
                            "heard",
                            buildJsonObject { put("hidden", JsonPrimitive(true)) },
                            false,
                        )
                    }
                    search(txt)
                } else {
                    // A waiting feedback prompt takes the words first, then a direct command, else they go
                    // out as a request.
                    if (heard.feedback(txt) == null && !heard.direct(txt)) heard.request(txt)
                }
            }
        }
    }

    /**
     * Pending feedback is flushed before the update check runs.
     */
    suspend fun flushThenCheckUpdate() {
        val w = wiring
        w.feedback.flush()
        UpdateWorker.checkAndNotify(w, false)
    }
}
