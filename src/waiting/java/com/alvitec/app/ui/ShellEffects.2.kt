/*
 * A body that stood in ShellEffects.kt with no caller in any file: it hands a backup file's text to
 * a rememberPageVaultSignIn that no file holds (the backup import runs through BackupFlows). It
 * stays out of the build.
 */
package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.LineState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads a backup file on the IO dispatcher and hands its text to a vault sign-in. */
internal suspend fun importBackup(
    wiring: Wiring, ctx: Context, uri: Uri,
    scope: CoroutineScope,
    addLine: (LineState) -> Unit, onChoices: (List<String>) -> Unit,
    showVaultSignIn: MutableState<String?>, pendingFind: MutableState<String?>,
    addPasskey: MutableState<String?>, bar: MutableState<String?>,
) {
    // The file is read on the IO dispatcher so it doesn't block the calling thread, and a null
    // result counts as an unreadable file.
    val json = withContext(Dispatchers.IO) { ctx.readBackupText(uri) }
    if (json == null) {
        addLine(LineState("Couldn't read the file", "error"))
    } else {
        // The JSON is set on showVaultSignIn before the sign-in starts. The sign-in is launched in
        // the passed scope, so importBackup returns without waiting for it.
        showVaultSignIn.value = json
        scope.launch {
            wiring.rememberPageVaultSignIn(
                addLine, onChoices, json, null, pendingFind, addPasskey, bar,
            )
        }
    }
}
