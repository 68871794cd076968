/*
 * The steps of a password import. The chosen file is read as text and handed to the Bitwarden
 * reader (ShellTask's reading task); its drafts are sealed into the vault in one batch. A
 * password-protected file without a password keeps its text and raises the password dialog; a
 * wrong password marks the dialog's field, and any other failure ends the import with its reason.
 * While a file is read, its working status goes to the shell (onImported), which shows it over the
 * password list; the import ends through onBack with its count. A finished import is noted for the
 * password list's after-import rows: a plain file still holds every password unprotected, and the
 * new items may want tidying. PassField is the dialog's password field.
 */
package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.core.vault.BitwardenRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the passwords file [uri] and imports it; a locked file keeps its text in [pw] and raises [locked]. */
internal suspend fun importPasswordsFromFile(
    context: Context,
    wiring: Wiring,
    uri: Uri,
    pw: MutableState<String?>,
    locked: MutableState<Boolean>,
    wrongPw: MutableState<Boolean>,
    onImported: (StatusUi.Working) -> Unit,
    onBack: (String?) -> Unit,
) {
    val text = withContext(Dispatchers.IO) { context.readBackupText(uri) }
        ?: return onBack("Couldn't read the file")
    importPasswords(wiring, text, null, pw, locked, wrongPw, onImported, onBack, context to uri)
}

/** Imports the locked file's text [input] with the typed password in [importPw]. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun unlockPasswordsFile(
    wiring: Wiring,
    input: String,
    importFile: Uri?,
    locked: MutableState<Boolean>,
    wrongPw: MutableState<Boolean>,
    importPw: MutableState<String>,
    onImported: (StatusUi.Working) -> Unit,
    onBack: (String?) -> Unit,
) = importPasswords(wiring, input, importPw.value, null, locked, wrongPw, onImported, onBack)

/** Reads [text] as a Bitwarden export, opened with [password] when given, and seals its items into the vault. */
private suspend fun importPasswords(
    wiring: Wiring,
    text: String,
    password: String?,
    pw: MutableState<String?>?,
    locked: MutableState<Boolean>,
    wrongPw: MutableState<Boolean>,
    onImported: (StatusUi.Working) -> Unit,
    onBack: (String?) -> Unit,
    plain: Pair<Context, Uri>? = null,
) {
    onImported(StatusUi.Working("Importing passwords"))
    // The key derivation of an encrypted export is slow, so the read runs off the main thread.
    val read = withContext(Dispatchers.Default) { ShellTask(1, text, password, wiring)() as BitwardenRead }
    when (read) {
        is BitwardenRead.Items -> {
            val vault = wiring.vault
            withContext(Dispatchers.IO) {
                vault.batch { read.drafts.forEach { vault.insert(vault.sealed(it)) } }
                wiring.afterImport.save(AfterImport.State(plain?.let { (context, uri) -> exportFile(context, uri) }, true))
            }
            locked.value = false
            onBack(if (read.drafts.size == 1) "Imported 1 item" else "Imported ${read.drafts.size} items")
        }
        BitwardenRead.NeedsPassword -> {
            pw?.value = text
            locked.value = true
        }
        BitwardenRead.WrongPassword -> wrongPw.value = true
        BitwardenRead.Unsupported -> onBack("This export can't be read · export it from Bitwarden as JSON")
        BitwardenRead.Unreadable -> onBack("This isn't a Bitwarden export")
    }
}

/** The imported file [uri] as the after-import row names it: its name, "Downloads" for a download, and whether it can be deleted. */
private fun exportFile(context: Context, uri: Uri): AfterImport.ExportFile {
    val columns = arrayOf(OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS)
    val row = runCatching {
        context.contentResolver.query(uri, columns, null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) to c.getInt(1) else null
        }
    }.getOrNull()
    val place = if (uri.authority == "com.android.providers.downloads.documents") "Downloads" else null
    val deletable = (row?.second ?: 0) and DocumentsContract.Document.FLAG_SUPPORTS_DELETE != 0
    return AfterImport.ExportFile(uri.toString(), row?.first ?: uri.lastPathSegment.orEmpty(), place, deletable)
}

/** A password field with its [label], optional [icon], an [error] in place of the [help] line. */
@Composable
internal fun PassField(
    label: String,
    icon: String?,
    value: String,
    onChange: (String) -> Unit,
    error: String?,
    help: String?,
) {
    Column {
        OutlinedTextField(
            value,
            onChange,
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(label) },
            leadingIcon = icon?.let { { LeadIcon(it) } },
            isError = error != null,
            visualTransformation = PasswordVisualTransformation(),
        )
        (error ?: help)?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
