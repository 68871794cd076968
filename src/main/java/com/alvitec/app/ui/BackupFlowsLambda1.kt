/*
 * Composable lambda that renders one backup screen chosen by classId, passing the shared wiring
 * and completion callback: 0 shows ExportBackup, 1 and 2 ImportBackup, 3 and above
 * ExportPasswords.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.alvitec.app.Wiring

// Multiplexed composable lambdas.
@Suppress("UNCHECKED_CAST")
class BackupFlowsLambda1(private val classId: Int) : (Composer, Int) -> Unit {
    lateinit var wiring: Wiring
    lateinit var function: (Any?) -> Unit
    /**
     * The incoming changed value is not forwarded; every branch passes updateChangedFlags(9)
     * instead.
     */
    override fun invoke(composer: Composer, changed: Int) = when (classId) {
        0 -> ExportBackup(wiring, function, composer, updateChangedFlags(9))
        1 -> ImportBackup(wiring, function, composer, updateChangedFlags(9))
        2 -> ImportBackup(wiring, function, composer, updateChangedFlags(9))
        3 -> ExportPasswords(wiring, function, composer, updateChangedFlags(9))
        else -> ExportPasswords(wiring, function, composer, updateChangedFlags(9))
    }
}
