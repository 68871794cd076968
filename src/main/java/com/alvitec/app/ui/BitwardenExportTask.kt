/*
 * For kind 0, collects the right values of the asking flow and clears the typed password each time
 * one arrives, suspending for as long as collection lasts. Any other kind passes the password to
 * the export, turning an empty string into null, and returns the export's result.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import kotlinx.coroutines.flow.collectLatest

/**
 * Clears the password on every value of the asking flow, or runs the
 * Bitwarden export with the typed password (`null` when empty).
 * One flat file, `when (kind)` the variant.
 */
internal class BitwardenExportTask(private val w: Wiring, private val direct: MutableState<String>, private val kind: Int) {

    suspend operator fun invoke(): Any? = when (kind) {
        // w: Wiring, direct: MutableState<String>.
        0 -> {
            w.asking.request.right.collectLatest { direct.value = "" }
            // Never reached: a shared flow never completes.
            error("SharedFlow never completes, this call should never return.")
        }

        // w: Wiring, direct: MutableState<String> (the typed password).
        else -> w.bitwarden.export(direct.value.takeIf { it.isNotEmpty() })
    }
}
