/*
 * Prepares export payloads off the main thread and stores them in Compose state. It then opens a
 * create-document picker, whose result callback writes the stored data to the chosen file.
 */
package com.alvitec.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportBackupZip(
    wiring: Wiring,
    onDone: (String?) -> Unit,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    entries: MutableState<Map<String, ByteArray>?>,
) {
    // If the vault stays locked, onDone(null) runs and no entries are built and no picker opens.
    if (!wiring.vault.unlock("Export AlviTec backup")) return onDone(null)
    val built = withContext(Dispatchers.IO) { wiring.backup.buildEntries() }
    // Entries must be stored before launch so the picker callback can find them.
    entries.value = built
    launcher.launch("alvitec-backup-${LocalDate.now()}.zip")
}

suspend fun exportPasswordsJson(
    onDone: (String?) -> Unit,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    wiring: Wiring,
    source: MutableState<*>,
    json: MutableState<String?>,
) {
    val text = withContext(Dispatchers.Default) { buildPasswordsJson(wiring, source) }
    if (text == null) {
        onDone(null)
    } else {
        json.value = text
        launcher.launch("alvitec-passwords-${LocalDate.now()}.json")
    }
}
