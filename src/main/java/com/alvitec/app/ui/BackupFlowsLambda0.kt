/*
 * Receives the Uri from a document picker and starts the matching backup coroutine: classId 0
 * writes the held entries to that file, 2 the held passwords JSON, any other id imports from it,
 * and a missing Uri reports null through function. A finished write hands function its line.
 */
package com.alvitec.app.ui

import kotlinx.coroutines.launch

// Activity-result launcher callbacks for the backup flows.
class BackupFlowsLambda0(private val classId: Int) : (android.net.Uri?) -> Unit {
    lateinit var state: androidx.compose.runtime.MutableState<Any?>
    lateinit var scope: kotlinx.coroutines.CoroutineScope
    lateinit var context: android.content.Context
    lateinit var function: (Any?) -> Unit
    lateinit var wiring: com.alvitec.app.Wiring
    @Suppress("UNCHECKED_CAST")
    override fun invoke(uri: android.net.Uri?) {
        when (classId) {
            // Entries are cleared before the check, so one export's data is never written twice.
            0 -> { val entries = state.value; state.value = null; if (uri != null && entries != null) scope.launch { writeBackupZip(context, entries, uri, function) } else function(null) }
            // The passwords export: its JSON is cleared before the write, and function gets its line once written.
            2 -> { val json = state.value as String?; state.value = null; if (uri != null && json != null) scope.launch { exportVault(function, wiring, context, uri, json) } else function(null) }
            else -> if (uri == null) function(null) else scope.launch { importBackupZip(context, uri, state, function) }
        }
    }
}
