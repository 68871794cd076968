/*
 * Either records the sheet's current visibility as an "overlay" event on the Qa timeline, skipping
 * it while the timeline is off, or, for any other kind, resets the shared state to null. Recording
 * needs a non-null value, since it reads the state with !!.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.core.system.Qa
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reports the sheet's visibility to the QA timeline, or clears it.
 * One flat file, `when (kind)` the variant.
 */
internal class SheetShownReporter(private val sheetShown: MutableState<Boolean?>, private val kind: Int) {

    suspend operator fun invoke() {
        when (kind) {
            // sheetShown: MutableState<Boolean?>.
            0 -> {
                val timeline = Qa.timeline
                if (timeline.on) timeline.record("overlay", buildJsonObject { put("name", "sampleapp sheet"); put("shown", sheetShown.value!!) }, false)
            }

            // sheetShown: MutableState<Boolean?> (to clear).
            else -> sheetShown.value = null
        }
    }
}
