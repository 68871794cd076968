/*
 * Prepares export payloads off the main thread and stores them in Compose state. It then opens a
 * create-document picker, whose result callback writes the stored data to the chosen file. The
 * import side reads a chosen backup zip into state for the confirm dialog, and its confirm
 * restores the backup over this phone's data and starts AlviTec again.
 */
package com.alvitec.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.WiringWork
import com.alvitec.app.ui.kit.LineState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportBackupZip(
    wiring: Wiring,
    onDone: (String?) -> Unit,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    entries: MutableState<Any?>,
) {
    // If the vault stays locked, onDone(null) runs and no entries are built and no picker opens.
    if (!wiring.vault.unlock("Export AlviTec backup")) return onDone(null)
    // The wiring's backup chore (work 2) builds the entries: file name to text.
    val built = withContext(Dispatchers.IO) { WiringWork(wiring, 2).invoke(this) }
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

/** The Bitwarden export of the vault, encrypted with the typed password in [source] when one is typed. */
@Suppress("UNCHECKED_CAST")
suspend fun buildPasswordsJson(wiring: Wiring, source: MutableState<*>): String? =
    BitwardenExportTask(wiring, source as MutableState<String>, 1)() as String?

/** Zips the backup [entries] (file name to text) into the chosen file [uri], then tells [onDone]. */
@Suppress("UNCHECKED_CAST")
suspend fun writeBackupZip(context: Context, entries: Any, uri: Uri, onDone: (Any?) -> Unit) {
    val saved = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openOutputStream(uri)!!.use { zip(entries as Map<String, String>, it) } }.isSuccess
    }
    onDone(if (saved) LineState("Backup saved", "upload") else LineState("Couldn't save the backup", "error"))
}

/** Reads the chosen backup [uri] into [state] for the confirm dialog; an unreadable file ends the flow. */
suspend fun importBackupZip(context: Context, uri: Uri, state: MutableState<Any?>, onDone: (Any?) -> Unit) {
    val read = withContext(Dispatchers.IO) { readBackupZip(context, uri) }
    if (read == null) onDone(LineState("Couldn't read the file", "error")) else state.value = read
}

/**
 * Restores the read backup [contents] over this phone's data, then starts AlviTec again so every
 * part reads the restored rows; a refused backup tells [onDone] why.
 */
suspend fun restoreBackup(wiring: Wiring, context: Context, contents: Map<*, *>, read: MutableState<*>, onDone: (Any?) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val restored = withContext(Dispatchers.IO) { importBackup(wiring, contents as Map<String, Any?>) }
    (read as MutableState<Any?>).value = null
    restored.exceptionOrNull()?.let { return onDone(LineState(it.message ?: "Couldn't import the backup", "error")) }
    onDone(null)
    startAgain(context)
}

/** Starts AlviTec again in a new process, so every part reads the data as it now stands. */
fun startAgain(context: Context) {
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    Process.killProcess(Process.myPid())
}
